/*
 * Serializable week of shift days and geofences; absent geofences decode as an empty list.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShiftWeekResponse(
    val days: List<ShiftDayDto>,
    val geofences: List<GeofenceDto> = emptyList(),
)
