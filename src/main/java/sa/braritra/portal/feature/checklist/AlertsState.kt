/*
 * Holds the alert list's state: loading and error flags, canView, the loaded items and a status
 * string that defaults to "ALL".
 */
package sa.braritra.portal.feature.checklist

import sa.braritra.portal.data.model.ChecklistAlertListItem

internal data class AlertsState(
    val loading: Boolean = false,
    val error: String? = null,
    val canView: Boolean = false,
    val items: List<ChecklistAlertListItem> = emptyList(),
    val status: String = "ALL",
)
