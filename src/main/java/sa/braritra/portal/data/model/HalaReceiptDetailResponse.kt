/*
 * Wraps one receipt detail under a single required receipt key.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaReceiptDetailResponse(val receipt: HalaReceiptDetail)
