/*
 * Decoded login reply; device and user are required, and missing token pairs become null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val device: DeviceInfo,
    val user: UserInfo,
    val access: TokenPair? = null,
    val refresh: TokenPair? = null
)
