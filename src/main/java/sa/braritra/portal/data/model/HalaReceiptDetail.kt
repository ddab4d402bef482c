/*
 * Carries one receipt's full detail, decoded with kotlinx.serialization.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Only id and receivedAt must be present; other absent keys decode as null, items as an empty
 * list.
 */
@Serializable
data class HalaReceiptDetail(
    val id: String,
    val receivedAt: String,
    val photoUrl: String? = null,
    val note: String? = null,
    val branch: HalaBranchRef? = null,
    val receivedBy: HalaUserRef? = null,
    val items: List<HalaReceiptLine> = emptyList(),
)
