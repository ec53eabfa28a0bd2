/*
 * Thrown by a segment factory asked for an id it cannot supply.
 */
package com.valbevan.apm.guard.api.ex;

public class GuardSegmentUnknownException extends Exception {

    public GuardSegmentUnknownException(String message) {
        super(message);
    }
}
