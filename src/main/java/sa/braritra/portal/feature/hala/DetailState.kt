/*
 * Immutable snapshot of a receipt detail screen: loading flag, error text and the loaded receipt.
 */
package sa.braritra.portal.feature.hala

import sa.braritra.portal.data.model.HalaReceiptDetail

internal data class DetailState(
    val loading: Boolean = false,
    val error: String? = null,
    val receipt: HalaReceiptDetail? = null,
)
