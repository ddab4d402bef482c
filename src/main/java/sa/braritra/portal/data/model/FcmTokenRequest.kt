/*
 * Serializable wrapper carrying exactly one required, non-null token string.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FcmTokenRequest(val token: String)
