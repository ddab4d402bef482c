/*
 * Serializable record of string id, status, createdAt and an integer days count.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaveCreateResponse(
    val id: String,
    val days: Int,
    val status: String,
    val createdAt: String,
)
