/*
 * Describes one serializable checklist entry: its order, input kind, Arabic label and hint with
 * optional English versions, whether it is required, and optional choices.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistItem(
    val id: String,
    val order: Int,
    val kind: ChecklistItemKind,
    val labelAr: String,
    val labelEn: String? = null,
    val hintAr: String? = null,
    val hintEn: String? = null,
    val required: Boolean,
    val choicesJson: List<ChecklistChoice>? = null,
)
