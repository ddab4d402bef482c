/*
 * Serializable result of a cash close, with an id, the expected cash, a difference and a status
 * string, all required.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CashCloseResponse(
    val id: String,
    val expectedCash: Double,
    val difference: Double,
    val status: String,
)
