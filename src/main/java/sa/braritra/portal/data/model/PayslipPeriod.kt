/*
 * Holds one pay period's id, year, month, status and start and end dates, serializable with
 * kotlinx.serialization.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayslipPeriod(
    val id: String,
    val year: Int,
    val month: Int,
    val status: String,
    val startDate: String,
    val endDate: String
)
