/*
 * Holds one month's pay snapshot for kotlinx serialization: base salary, itemized lines, totals,
 * expected net, violations and pending amount.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Only periodStatus has a default, so decoding fails if any other field is absent.
 */
@Serializable
data class CurrentMonthResponse(
    val year: Int,
    val month: Int,
    val asOf: String,
    val periodStatus: String? = null,
    val baseSalary: Double,
    val lines: List<CurrentMonthLine>,
    val totalDeductions: Double,
    val totalAdditions: Double,
    val expectedNet: Double,
    val violations: List<CurrentMonthViolation>,
    val pendingAmount: Double,
)
