/*
 * Holds one checklist instance together with its template and responses, as a
 * kotlinx.serialization data model.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding: responses becomes empty and the others null.
 */
@Serializable
data class ChecklistInstanceDetail(
    val id: String,
    val status: String,
    val triggerLabel: String,
    val triggeredAt: String,
    val submittedAt: String? = null,
    val branch: ChecklistBranchInfo? = null,
    val cashierName: String? = null,
    val template: ChecklistTemplate,
    val responses: Map<String, ChecklistResponseValue> = emptyMap(),
)
