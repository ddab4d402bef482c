/*
 * Holds one mix's full record as a kotlinx-serializable value, pairing Arabic and optional English
 * text with yield, shelf life, images and ingredients.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, nameAr, category or ingredients is missing; any other field may be omitted
 * and takes its default.
 */
@Serializable
data class MixDetail(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val category: String,
    val descriptionAr: String? = null,
    val descriptionEn: String? = null,
    val methodAr: String? = null,
    val methodEn: String? = null,
    val yieldAmount: String? = null,
    val yieldQuantity: Double? = null,
    val yieldUnit: String? = null,
    val shelfLifeDays: Int? = null,
    val imageUrl: String = "",
    val methodImages: List<String> = emptyList(),
    val ingredients: List<MixIngredient>
)
