package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Response describing a duplicate purchase.
 *  - [existingId] points at the original purchase record
 */
@Serializable
data class PurchaseDuplicateResponse(
    val error: String? = null,
    val message: String? = null,
    val existingId: String? = null,
)
