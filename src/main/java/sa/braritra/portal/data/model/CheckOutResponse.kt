/*
 * Check-out result with an attendance state; absent flag fields decode as false and an absent
 * distanceM as null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckOutResponse(
    val attendance: AttendanceState,
    val flagged: Boolean = false,
    val outsideGeofence: Boolean = false,
    val distanceM: Int? = null,
)
