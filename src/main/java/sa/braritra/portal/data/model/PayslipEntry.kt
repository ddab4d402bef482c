/*
 * Describes one serializable payslip and its adjustments; notes and signedAt may be left out, but
 * adjustments has no default and must be present.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayslipEntry(
    val id: String,
    val baseSalary: Double,
    val totalAmount: Double,
    val notes: String? = null,
    val signedAt: String? = null,
    val adjustments: List<PayslipAdjustment>,
)
