/*
 * Publishes one guard in a static volatile field, visible to every thread; getGuard gives null
 * until setGuard runs.
 */
package com.valbevan.apm.guard.api.hook;

import com.valbevan.apm.guard.api.IGuard;

/**
 * How the agent reaches the active guard.
 */
public class AgentImplementationHook {

    private static volatile IGuard guard;

    public static void setGuard(IGuard guard) {
        AgentImplementationHook.guard = guard;
    }

    public static IGuard getGuard() {
        return guard;
    }
}
