package com.valbevan.apm.guard.api;

import java.util.HashMap;
import java.util.Map;

/**
 * What the segments of one rule see while it runs: the bundle context, the log service and a
 * payload they share during one run. Created for a rule, it becomes that rule's context.
 */
public class RuleExecutionContext {

    private final Object bundleContext;
    private final Object osgiLogger;
    private final Map<String, Object> payload = new HashMap<String, Object>();

    public RuleExecutionContext(Object bundleContext, Object osgiLogger, GuardRule rule) {
        this.bundleContext = bundleContext;
        this.osgiLogger = osgiLogger;
        rule.setRuleExecutionContext(this);
    }

    public Object getBundleContext() {
        return bundleContext;
    }

    public Object getOsgiLogger() {
        return osgiLogger;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    /**
     * Empties the payload for the next run.
     */
    public void reset() {
        payload.clear();
    }
}
