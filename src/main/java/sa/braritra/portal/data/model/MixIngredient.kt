/*
 * Serializable record of an ingredient's names, quantity, unit and kind.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding may omit nameEn, note and refId, which then default to null.
 */
@Serializable
data class MixIngredient(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val quantity: Double,
    val unit: String,
    val note: String? = null,
    val kind: String,
    val refId: String? = null,
)
