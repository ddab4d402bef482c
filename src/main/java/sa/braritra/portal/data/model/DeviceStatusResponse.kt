/*
 * Serializable pair of an id and a status, both required strings.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStatusResponse(
    val id: String,
    val status: String,
)
