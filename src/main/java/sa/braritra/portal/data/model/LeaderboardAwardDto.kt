/*
 * Serializable award record; titleEn decodes as null when the field is absent.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardAwardDto(
    val kind: String,
    val titleAr: String,
    val titleEn: String? = null,
)
