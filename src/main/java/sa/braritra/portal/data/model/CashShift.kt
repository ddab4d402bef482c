/*
 * Holds one cash shift's status, opening cash, branch, expenses and expense totals as a
 * kotlinx.serialization data model.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Both totals are stored values; nothing here computes them from the expenses list.
 */
@Serializable
data class CashShift(
    val id: String,
    val status: String,
    val openedAt: String,
    val openingCash: Double,
    val branch: CashBranch,
    val expenses: List<CashExpense>,
    val totalExpenses: Double,
    val totalCashExpenses: Double,
)
