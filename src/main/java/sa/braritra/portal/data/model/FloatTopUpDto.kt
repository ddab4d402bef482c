/*
 * Holds one float top-up record for kotlinx.serialization; reference, note and creator name may be
 * absent (null), while the other fields are required.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FloatTopUpDto(
    val id: String,
    val amount: Double,
    val transferredAt: String,
    val reference: String? = null,
    val note: String? = null,
    val createdByName: String? = null,
    val createdAt: String,
)
