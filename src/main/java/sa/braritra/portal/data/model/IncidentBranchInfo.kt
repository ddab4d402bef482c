/*
 * Serializable branch record with Arabic name, optional English name, coordinates and geofence
 * radius.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from input take their defaults: null, or 150 for geofenceRadiusM.
 */
@Serializable
data class IncidentBranchInfo(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val geofenceRadiusM: Int = 150
)
