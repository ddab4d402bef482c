/*
 * Serializable payload pairing a canView flag with a list of checklist alert items.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistAlertsResponse(
    val canView: Boolean,
    val alerts: List<ChecklistAlertListItem>,
)
