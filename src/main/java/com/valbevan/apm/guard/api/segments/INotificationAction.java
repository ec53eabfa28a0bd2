/*
 * Subtype of IAction declaring no methods of its own.
 */
package com.valbevan.apm.guard.api.segments;

public interface INotificationAction extends IAction {
}
