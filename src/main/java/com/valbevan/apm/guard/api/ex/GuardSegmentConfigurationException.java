package com.valbevan.apm.guard.api.ex;

/**
 * Thrown by a segment that refuses its settings; carries every error found.
 */
public class GuardSegmentConfigurationException extends Exception {

    private final String[] errors;

    public GuardSegmentConfigurationException(String message, String[] errors) {
        super(message);
        this.errors = errors;
    }

    public String[] getErrors() {
        return errors;
    }
}
