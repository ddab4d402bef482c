package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/// Leaderboard for a given year and month: the top entries, an optional `me`
/// block and optional award metadata.
@Serializable
data class LeaderboardResponse(
    val year: Int,
    val month: Int,
    /// Award metadata; absent when not provided.
    val award: LeaderboardAwardDto? = null,
    val top: List<LeaderboardTopDto> = emptyList(),
    /// Caller's row; optional.
    val me: LeaderboardMeDto? = null,
)
