/*
 * Holds a kotlinx-serialized reply whose missing keys default to failure, no fields and no error.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseExtractResponse(
    val ok: Boolean = false,
    val fields: PurchaseExtractFields? = null,
    val error: String? = null
)
