/*
 * Holds the attendance screen's state as one immutable value. loading defaults to true, so a fresh
 * state shows as loading. The other fields hold submission progress, the last error, distance and
 * radius figures and notice flags, all unset by default.
 */
package sa.braritra.portal.feature.attendance

import sa.braritra.portal.data.model.AttendanceState
import sa.braritra.portal.data.model.BranchGeo
import sa.braritra.portal.data.model.ShiftWindow

data class AttendanceUiState(
    val loading: Boolean = true,
    val today: AttendanceState? = null,
    val branch: BranchGeo? = null,
    val shift: ShiftWindow? = null,
    val submitting: Boolean = false,
    val lastError: String? = null,
    val lastDistanceM: Int? = null,
    val lastRadiusM: Int? = null,
    val lastBranchName: String? = null,
    val flaggedNotice: Boolean = false,
    val outsideGeofenceNotice: Boolean = false,
    val outsideGeofenceDistanceM: Int? = null,
    val justCheckedIn: Boolean = false,
)
