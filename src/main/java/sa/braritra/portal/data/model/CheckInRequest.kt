/*
 * Serializable check-in payload carrying coordinates, optional accuracy, a mock-location flag that
 * defaults to false, and an optional integrity token.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInRequest(
    val lat: Double,
    val lng: Double,
    val accuracy: Double? = null,
    val mockLocationFlag: Boolean = false,
    val integrityToken: String? = null,
)
