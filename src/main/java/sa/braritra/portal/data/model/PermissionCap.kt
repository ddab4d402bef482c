/*
 * Serializable snapshot of a month's permission-hour cap, with used and remaining hours and daily
 * work hours.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PermissionCap(
    val monthlyCapHours: Double,
    val usedThisMonthHours: Double,
    val remainingHours: Double,
    val year: Int,
    val month: Int,
    val workHoursPerDay: Double
)
