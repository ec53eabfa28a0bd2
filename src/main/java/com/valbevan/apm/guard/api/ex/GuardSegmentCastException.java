/*
 * Thrown when a supplied segment is not of the requested class.
 */
package com.valbevan.apm.guard.api.ex;

public class GuardSegmentCastException extends Exception {

    public GuardSegmentCastException(String message) {
        super(message);
    }
}
