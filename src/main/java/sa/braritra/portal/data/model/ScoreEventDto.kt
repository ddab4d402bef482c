package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * A scoring event with its rule, title and points.
 */
@Serializable
data class ScoreEventDto(
    val date: String,
    val ruleCode: String,
    val ruleRef: String,
    val title: String,
    val titleEn: String? = null,
    val points: Int,
    val pending: Boolean = false,
    val minutes: Int? = null,
    val days: Int? = null,
)
