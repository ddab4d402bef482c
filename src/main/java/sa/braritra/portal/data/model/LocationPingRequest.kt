/*
 * One position report: coordinates, plus accuracy when it is known.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationPingRequest(
    val lat: Double,
    val lng: Double,
    val accuracy: Double? = null,
)
