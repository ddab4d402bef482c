/*
 * Serializable excuse payload; category is required, while reason and checkoutAt default to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExcuseRequest(
    val category: String,
    val reason: String? = null,
    val checkoutAt: String? = null,
)
