package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;

import java.util.List;

/**
 * Registered as a service by other bundles; supplies a new segment for each id it lists.
 */
public interface IGuardRuleSegmentFactory {

    IGuardRuleSegment supply(String identifier) throws GuardSegmentUnknownException;

    List<String> suppliedIdentifiers();
}
