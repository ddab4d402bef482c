/*
 * Holds one checklist report row as a serializable record, with status, trigger details, template,
 * branch and cashier names, and timestamps kept as strings.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Properties that default to null may be missing when decoding, but each property without a
 * default must be present or decoding fails.
 */
@Serializable
data class ChecklistReportItem(
    val id: String,
    val status: String,
    val triggerLabel: String,
    val triggeredAt: String,
    val submittedAt: String? = null,
    val templateNameAr: String,
    val templateNameEn: String? = null,
    val branchNameAr: String? = null,
    val branchNameEn: String? = null,
    val cashierName: String? = null
)
