/*
 * Serializable check-in result: attendance state is required, branch and distanceM may be null,
 * and flagged and unenforced default to false when missing from the input.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInResponse(
    val attendance: AttendanceState,
    val branch: BranchGeo? = null,
    val flagged: Boolean = false,
    val distanceM: Int? = null,
    val unenforced: Boolean = false,
)
