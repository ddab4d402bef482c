/*
 * Describes one serializable payslip adjustment; its reason may be left out and is then null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayslipAdjustment(
    val id: String,
    val kind: String,
    val category: String,
    val amount: Double,
    val reason: String? = null,
)
