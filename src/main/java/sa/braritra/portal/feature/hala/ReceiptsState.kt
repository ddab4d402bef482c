/*
 * Snapshot of a receipts load; rows stay null unless the fetch succeeded.
 */
package sa.braritra.portal.feature.hala

import sa.braritra.portal.data.model.HalaReceiptRow

internal data class ReceiptsState(
    val loading: Boolean = false,
    val error: String? = null,
    val rows: List<HalaReceiptRow>? = null,
)
