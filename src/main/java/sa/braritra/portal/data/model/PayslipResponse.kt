/*
 * Combines an employee name, a PayslipPeriod and a PayslipEntry into one serializable response.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayslipResponse(
    val employeeName: String,
    val period: PayslipPeriod,
    val entry: PayslipEntry
)
