/*
 * Bundles today's date string with the attendance state, branch and shift, each of which may be
 * null.
 */
package sa.braritra.portal.data.repository

import sa.braritra.portal.data.model.AttendanceState
import sa.braritra.portal.data.model.BranchGeo
import sa.braritra.portal.data.model.ShiftWindow

data class TodaySnapshot(
    val today: String,
    val attendance: AttendanceState?,
    val branch: BranchGeo?,
    val shift: ShiftWindow?,
)
