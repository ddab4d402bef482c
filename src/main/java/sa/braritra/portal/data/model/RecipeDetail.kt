/*
 * Holds one recipe's full record as a kotlinx-serializable value, with required Arabic text,
 * optional English text, a sale price and its ingredients.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, nameAr, category, salePrice and ingredients are present, while the
 * other fields fall back to their defaults.
 */
@Serializable
data class RecipeDetail(
    val id                   : String,
    val nameAr               : String,
    val nameEn               : String? = null,
    val category             : String,
    val salePrice            : Double,
    val imageUrl             : String = "",
    val descriptionAr        : String? = null,
    val descriptionEn        : String? = null,
    val methodAr             : String? = null,
    val methodEn             : String? = null,
    val ingredients          : List<RecipeIngredient>
)
