package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Bilingual "how this works" card: a title plus Arabic and English lines. */
@Serializable
data class LeaderboardHowDto(
    val titleAr: String,
    val titleEn: String? = null,
    val ar: List<String> = emptyList(),
    val en: List<String> = emptyList(),
)
