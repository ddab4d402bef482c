/*
 * Holds one mix entry that kotlinx.serialization can decode.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, nameAr and category must be present when decoding; the other fields may be absent and
 * take their defaults.
 */
@Serializable
data class MixListItem(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val category: String,
    val yieldAmount: String? = null,
    val imageUrl: String = "",
    val descriptionAr: String? = null,
    val descriptionEn: String? = null,
)
