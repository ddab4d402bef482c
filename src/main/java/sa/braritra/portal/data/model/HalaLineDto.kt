/*
 * Serializable line pairing a type id with a fractional quantity; note may be omitted.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaLineDto(
    val halaTypeId: String,
    val quantity: Double,
    val note: String? = null,
)
