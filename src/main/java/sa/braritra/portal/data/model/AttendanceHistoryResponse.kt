/*
 * Carries one month's per-day attendance entries with their summary, decoded by
 * kotlinx.serialization.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceHistoryResponse(
    val year: Int,
    val month: Int,
    val days: List<AttendanceDay>,
    val summary: AttendanceMonthSummary,
)
