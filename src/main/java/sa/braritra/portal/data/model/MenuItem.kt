/*
 * Describes one serializable menu entry, tied to its category through a slug.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input when decoding.
 */
@Serializable
data class MenuItem(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val categorySlug: String,
    val salePrice: Double,
    val imageUrl: String = "",
    val descriptionAr: String? = null,
    val descriptionEn: String? = null,
)
