/*
 * Wraps receipt rows; a missing receipts field decodes as an empty list.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaReceiptsResponse(
    val receipts: List<HalaReceiptRow> = emptyList(),
)
