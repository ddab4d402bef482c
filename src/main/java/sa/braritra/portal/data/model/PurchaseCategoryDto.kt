/*
 * Serializable category record; nameEn may be left out of input and then becomes null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseCategoryDto(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
)
