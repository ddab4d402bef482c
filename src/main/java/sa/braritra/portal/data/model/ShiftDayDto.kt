/*
 * Describes one schedule day for kotlinx.serialization; only date and kind are required, and any
 * absent field falls back to null or false.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Dates and times stay raw strings, unparsed and unchecked against hours within this class.
 */
@Serializable
data class ShiftDayDto(
    val date: String,
    val kind: String,
    val start: String? = null,
    val end: String? = null,
    val startAt: String? = null,
    val endAt: String? = null,
    val hours: Int? = null,
    val branch: String? = null,
    val branchEn: String? = null,
    val handoverFrom: String? = null,
    val handoverTo: String? = null,
    val checkedIn: Boolean = false,
    val checkedOut: Boolean = false,
    val leaveKind: String? = null,
)
