package sa.braritra.portal.feature.checkin

/**
 * Result of the geofence check. [distanceM] and [accuracyM] are in metres; [inside] is
 * `null` while it is not known. [mock]/[unavailable] flag a mocked or missing location.
 */
data class GeoPeek(
    val distanceM: Int?,
    val accuracyM: Int?,
    val inside: Boolean?,
    val mock: Boolean,
    val unavailable: Boolean = false,
)
