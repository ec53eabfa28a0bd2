package com.valbevan.apm.guard.api.shared;

import com.valbevan.apm.guard.api.RuleExecutionContext;

/**
 * Fills a rule's payload before an action uses it.
 */
public interface IPayloadPopulator {

    void populateIfNotPopulated(RuleExecutionContext context);
}
