/*
 * Serializable recipe ingredient: Arabic name, quantity, unit and kind are required, while English
 * name, note and reference id default to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RecipeIngredient(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val quantity: Double,
    val unit: String,
    val note: String? = null,
    val kind: String,
    val refId: String? = null,
)
