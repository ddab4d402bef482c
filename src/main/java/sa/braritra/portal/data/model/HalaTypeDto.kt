/*
 * Serializable type entry holding an id, names and a unit.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaTypeDto(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val unit: String
)
