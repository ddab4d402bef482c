/*
 * Serializable receipt entry: id and receivedAt are required, and optional fields that are absent
 * decode as null, or zero for itemCount.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaReceiptRow(
    val id: String,
    val receivedAt: String,
    val photoUrl: String? = null,
    val note: String? = null,
    val branch: HalaBranchRef? = null,
    val receivedBy: HalaUserRef? = null,
    val itemCount: Int = 0,
)
