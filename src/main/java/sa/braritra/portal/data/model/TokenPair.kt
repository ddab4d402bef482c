package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Token with optional expiry information. */
@Serializable
data class TokenPair(
    val token: String,
    val expiresIn: Int? = null,
    val expiresAt: String? = null,
)
