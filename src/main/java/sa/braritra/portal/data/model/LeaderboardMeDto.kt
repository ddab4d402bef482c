/*
 * Serializable standing record; absent bonus fields decode as zero, absent events as an empty
 * list.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardMeDto(
    val rank: Int,
    val of: Int,
    val score: Int,
    val bonusWeeks: Int = 0,
    val bonusPoints: Int = 0,
    val events: List<ScoreEventDto> = emptyList(),
)
