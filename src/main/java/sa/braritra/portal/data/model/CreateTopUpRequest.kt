/*
 * Serializable top-up for a user, with amount and transfer time as strings; reference and note
 * default to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateTopUpRequest(
    val userId: String,
    val amount: String,
    val transferredAt: String,
    val reference: String? = null,
    val note: String? = null,
)
