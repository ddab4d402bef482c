/*
 * Serializable advance request holding an amount, an installment count and an optional reason that
 * defaults to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdvanceCreateRequest(
    val amount: Double,
    val installments: Int,
    val reason: String? = null,
)
