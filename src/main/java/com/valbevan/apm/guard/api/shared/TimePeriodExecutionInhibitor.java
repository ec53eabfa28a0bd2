package com.valbevan.apm.guard.api.shared;

import java.util.Date;

/**
 * Lets an execution through at most once per period, then inhibits until the period ends.
 */
public class TimePeriodExecutionInhibitor {

    private final long period;
    private long inhibitedUntil;

    /**
     * @param period - the period in ms.
     */
    public TimePeriodExecutionInhibitor(long period) {
        this.period = period;
    }

    public synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();
        if (now < inhibitedUntil) {
            return false;
        }
        inhibitedUntil = now + period;
        return true;
    }

    public synchronized Date inhibitUntil() {
        return new Date(inhibitedUntil);
    }

    public synchronized boolean isInhibited() {
        return System.currentTimeMillis() < inhibitedUntil;
    }
}
