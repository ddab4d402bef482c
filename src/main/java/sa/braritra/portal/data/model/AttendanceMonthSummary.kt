/*
 * Monthly attendance counts; lateness minutes and total hours default to zero when the decoded
 * payload omits them.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceMonthSummary(
    val present: Int,
    val absent: Int,
    val late: Int,
    val leave: Int,
    val holiday: Int,
    val totalLatenessMinutes: Int = 0,
    val totalHours: Double = 0.0,
)
