/*
 * Serializable request that pairs a device id with a refresh token; both fields are required.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val deviceId: String,
    val refreshToken: String,
)
