package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Material item belonging to the category identified by [categorySlug]. */
@Serializable
data class MaterialItem(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val categorySlug: String,
    val unit: String,
    val brand: String? = null,
    val imageUrl: String = "",
    val notes: String? = null
)
