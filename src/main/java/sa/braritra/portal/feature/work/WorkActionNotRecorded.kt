/*
 * Carries no message or cause, so callers can tell it apart only by its type.
 */
package sa.braritra.portal.feature.work

class WorkActionNotRecorded : Exception()
