package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Token refresh response: a new access and refresh token pair. */
@Serializable
data class RefreshResponse(
    val access: TokenPair,
    val refresh: TokenPair,
)
