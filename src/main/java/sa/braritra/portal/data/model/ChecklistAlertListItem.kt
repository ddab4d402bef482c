package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Row shape for the checklist alerts list. */
@Serializable
data class ChecklistAlertListItem(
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
    val itemLabelAr: String,
    val itemLabelEn: String? = null,
    val templateNameAr: String,
    val templateNameEn: String? = null,
    val cashierName: String? = null,
    val branchNameAr: String? = null,
    val branchNameEn: String? = null,
)
