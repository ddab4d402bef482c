/*
 * Sign-in body: the credentials together with identifiers and versions of this device and app.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val deviceUuid: String,
    val hardwareId: String,
    val deviceModel: String,
    val androidVersion: String,
    val appVersion: String,
)
