/*
 * Decodes a day's payload: a required today string, with attendance, branch and shift defaulting
 * to null when absent.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TodayResponse(
    val today: String,
    val attendance: AttendanceState? = null,
    val branch: BranchGeo? = null,
    val shift: ShiftWindow? = null,
)
