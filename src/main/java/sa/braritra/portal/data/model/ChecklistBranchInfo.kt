/*
 * Serializable branch record whose nameEn may be omitted when decoding, defaulting to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistBranchInfo(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
)
