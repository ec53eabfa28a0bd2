/*
 * Marker for segments that act, such as mail; adds no methods.
 */
package com.valbevan.apm.guard.api.segments;

public interface IAction extends IGuardRuleSegment {
}
