/*
 * Serializable per-branch inspection record whose three scores and count may be missing from
 * decoded input, falling back to null and zero.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionMonthDto(
    val branchId: String,
    val branchName: String,
    val cleanliness: Double? = null,
    val quality: Double? = null,
    val operations: Double? = null,
    val count: Int = 0
)
