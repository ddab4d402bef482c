/*
 * Serializable branch record with an id, name, optional coordinates and a geofence radius.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding needs only id and nameAr; lat and lng default to null, radius to 150.
 */
@Serializable
data class BranchGeo(
    val id: String,
    val nameAr: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val geofenceRadiusM: Int = 150,
)
