package com.valbevan.apm.guard.api.segments;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;

/**
 * One step of a rule. execute returns false to end the rule's pass.
 */
public interface IGuardRuleSegment {

    void configure(Object... args) throws GuardSegmentConfigurationException;

    boolean execute();

    void setRule(GuardRule rule);

    IGuardRuleSegment clone();
}
