/*
 * Serializable payload pairing a canView flag with checklist report items.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable
data class ChecklistReportsResponse(
    val canView: Boolean,
    val instances: List<ChecklistReportItem>
)
