package com.valbevan.apm.guard.api.segments;

/**
 * A segment that reports a disposal instead of executing: 1 = stop, 2 = continue, 4 = delete,
 * 8 = retain.
 */
public interface ITimeAspect extends IGuardRuleSegment {

    short getStatus();
}
