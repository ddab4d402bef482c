/*
 * Holds the full detail of one checklist alert, with the measured value, the bound it was checked
 * against, its status, viewing and resolving info, and its timeline.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Only the nullable fields have defaults, so kotlinx.serialization may omit them from input, while
 * a missing required field such as timeline fails decoding.
 */
@Serializable
data class ChecklistAlertDetail(
    val id: String,
    val triggeredAt: String,
    val actualValue: Double,
    val bound: ChecklistAlertBound,
    val boundValue: Double,
    val status: ChecklistAlertStatus,
    val firstViewedAt: String? = null,
    val firstViewedByName: String? = null,
    val resolvedAt: String? = null,
    val resolvedByName: String? = null,
    val item: AlertItemBrief,
    val template: AlertTemplateBrief,
    val branch: AlertBranchBrief? = null,
    val cashierName: String? = null,
    val timeline: List<AlertTimelineEntry>
)
