/*
 * Holds one geofence as a centre point plus radiusM; decoding may omit nameEn and isPrimary.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GeofenceDto(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val lat: Double,
    val lng: Double,
    val radiusM: Int,
    val isPrimary: Boolean = false,
)
