package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * A month-to-date salary line.
 */
@Serializable
data class CurrentMonthLine(val kind: String, val category: String, val amount: Double, val reason: String)
