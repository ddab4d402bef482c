/*
 * State of a checklist alert detail screen. It starts out loading and holds a draft note with its
 * own submit status.
 */
package sa.braritra.portal.feature.checklist

import sa.braritra.portal.data.model.ChecklistAlertDetail

internal data class DetailState(
    val loading: Boolean = true,
    val error: String? = null,
    val data: ChecklistAlertDetail? = null,
    val noteText: String = "",
    val submitting: Boolean = false,
    val submitError: String? = null
)
