package sa.braritra.portal.core.location

/** One attempt at the phone's current position. */
sealed interface LocationResult {
    data class Available(val lat: Double, val lng: Double, val accuracy: Double?, val isMock: Boolean) : LocationResult
    data object PermissionDenied : LocationResult
    data object Unavailable : LocationResult
}
