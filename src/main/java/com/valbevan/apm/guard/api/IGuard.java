/*
 * Declares the guard's service: installed rules, one-off runs, segments from factories and
 * transaction timeouts; GuardComponent implements it.
 */
package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.ex.GuardSegmentCastException;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

/**
 * The guard's service: installed rules, immediate runs, rule segments and transaction timeouts.
 */
public interface IGuard {

    /**
     * GuardComponentTest expects a rule added twice to be kept once.
     */
    void addRule(GuardRule rule);

    List<GuardRule> getRules();

    /**
     * True if the rule was installed; a second removal gives false.
     */
    boolean removeRule(GuardRule rule);

    void runNow(GuardRule rule);

    <T extends IGuardRuleSegment> T getRuleSegment(GuardRule rule, String id, Class<T> requiredClass, Object... configuration) throws GuardSegmentCastException, GuardSegmentConfigurationException;

    RuleExecutionContext generateRuleExecutionContext(GuardRule rule);

    /**
     * Stores the timeout under /_Guard/APITimout, the property getGuardStatus checks.
     */
    void setTimeFilterTimeout(BaseTransaction txn, long timeout);

    ETransactionGuardStatus getGuardStatus(BaseTransaction txn);
}
