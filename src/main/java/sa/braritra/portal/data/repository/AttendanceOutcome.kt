/*
 * Represents each result of an attendance action as one sealed type, so a when expression over it
 * must handle success, unavailable location, denied permission, the outside-geofence case and
 * coded errors.
 */
package sa.braritra.portal.data.repository

import sa.braritra.portal.data.model.AttendanceState

sealed interface AttendanceOutcome {
    /**
     * Success can still report outsideGeofence and distanceM; they default to false and null when
     * not given.
     */
    data class Success(
        val attendance: AttendanceState,
        val branchName: String? = null,
        val flagged: Boolean = false,
        val outsideGeofence: Boolean = false,
        val distanceM: Int? = null,
    ) : AttendanceOutcome

    data object LocationUnavailable : AttendanceOutcome
    data object PermissionDenied : AttendanceOutcome
    data class OutsideGeofence(
        val distanceM: Int,
        val radiusM: Int,
        val branchName: String?,
    ) : AttendanceOutcome
    data class Error(val code: String) : AttendanceOutcome
}
