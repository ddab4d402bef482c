package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Material category with an Arabic name and an optional English name. */
@Serializable
data class MaterialCategory(
    val slug: String,
    val nameAr: String,
    val nameEn: String? = null
)
