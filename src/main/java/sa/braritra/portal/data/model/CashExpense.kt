/*
 * Serializable cash expense record; only description may be omitted, decoding as null, while every
 * other field is required.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CashExpense(
    val id: String,
    val category: String,
    val description: String? = null,
    val amount: Double,
    val paidFromCash: Boolean,
    val receiptUrl: String,
    val createdAt: String,
)
