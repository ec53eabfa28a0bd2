package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * A named rule: its segments run in order and share the rule's execution context.
 */
public class GuardRule {

    private final String name;
    private final String description;
    private final List<IGuardRuleSegment> ruleSegments = new ArrayList<IGuardRuleSegment>();
    private RuleExecutionContext ruleExecutionContext;

    public GuardRule(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /**
     * The rule's own list: segments added to it run with the rule.
     */
    public List<IGuardRuleSegment> getRuleSegments() {
        return ruleSegments;
    }

    public RuleExecutionContext getRuleExecutionContext() {
        return ruleExecutionContext;
    }

    public void setRuleExecutionContext(RuleExecutionContext ruleExecutionContext) {
        this.ruleExecutionContext = ruleExecutionContext;
    }

    @Override
    public String toString() {
        return name + " (" + description + ")";
    }
}
