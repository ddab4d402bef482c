package sa.braritra.portal.feature.checkin

/**
 * The two check-in directions; private to this file, so other files cannot name it.
 */
private enum class Act { In, Out }
