/*
 * Serializable record of one triggered checklist, pairing its template with an optional branch.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing branch becomes null, but the other fields have no defaults and must be
 * present.
 */
@Serializable
data class ChecklistInstanceDto(
    val id: String,
    val triggerLabel: String,
    val triggeredAt: String,
    val branch: ChecklistBranchInfo? = null,
    val template: ChecklistTemplate
)
