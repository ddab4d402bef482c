/*
 * Serializable procedure entry with Arabic and English text; fields with defaults may be left out
 * of decoded input.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProcedureItem(
    val id: String,
    val titleAr: String,
    val titleEn: String,
    val category: String,
    val bodyAr: String,
    val bodyEn: String? = null,
    val videoUrl: String? = null,
    val order: Int = 0,
)
