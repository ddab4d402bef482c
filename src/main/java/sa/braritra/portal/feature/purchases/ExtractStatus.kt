/*
 * Five states of an extraction step, from IDLE through RUNNING to its outcomes.
 */
package sa.braritra.portal.feature.purchases

enum class ExtractStatus { IDLE, RUNNING, OK, LOW_CONFIDENCE, UNAVAILABLE }
