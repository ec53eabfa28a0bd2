package com.valbevan.apm.guard.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * The guard's status of a transaction, read from its /_Guard/ properties.
 */
public enum ETransactionGuardStatus {

    /** No guard timeout is set on the transaction. */
    UNGUARDED,
    /** A timeout was set through IGuard.setTimeFilterTimeout. */
    TIMEOUT_SET;

    public static ETransactionGuardStatus getTransactionStatus(BaseTransaction txn) {
        return txn.getProperty("/_Guard/APITimout") == null ? UNGUARDED : TIMEOUT_SET;
    }
}
