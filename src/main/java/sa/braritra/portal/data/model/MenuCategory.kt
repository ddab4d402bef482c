/*
 * Serializable menu category record; the English name and order fields have defaults.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MenuCategory(
    val slug: String,
    val nameAr: String,
    val nameEn: String? = null,
    val order: Int = 0,
)
