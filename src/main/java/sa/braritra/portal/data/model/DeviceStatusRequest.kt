/*
 * Serializable payload holding a single required device identifier string.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStatusRequest(
    val deviceId: String,
)
