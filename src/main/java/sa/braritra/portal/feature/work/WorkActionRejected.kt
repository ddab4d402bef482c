/*
 * Exception thrown from WorkActor actions; it carries no message or cause.
 */
package sa.braritra.portal.feature.work

class WorkActionRejected : Exception()
