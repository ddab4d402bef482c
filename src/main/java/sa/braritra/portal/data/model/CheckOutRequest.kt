/*
 * Serializable check-out payload of coordinates, optional accuracy and a mock-location flag
 * defaulting to false.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckOutRequest(
    val lat: Double,
    val lng: Double,
    val accuracy: Double? = null,
    val mockLocationFlag: Boolean = false,
)
