package sa.braritra.portal.feature.purchases

/**
 * Constants carry no data; callers branch on the constant alone.
 */
enum class ExtractStatus { IDLE, RUNNING, OK, LOW_CONFIDENCE, UNAVAILABLE }
