/*
 * Decodes an optional incident and its categories, which default to null or an empty list when
 * missing.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingIncidentResponse(
    val incident: IncidentItem? = null,
    val categories: List<IncidentCategory> = emptyList(),
)
