package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let photoUrl and isMe be omitted; rank, name and score are required when decoding.
 */
@Serializable
data class LeaderboardTopDto(
    val rank: Int,
    val name: String,
    /// Nullable; absent when the entry has no photo.
    val photoUrl: String? = null,
    val score: Int,
    /// Whether this row belongs to the calling user.
    val isMe: Boolean = false,
)
