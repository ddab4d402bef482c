/*
 * Serializable reply giving an id, a status and a createdAt value, all kept as strings.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdvanceCreateResponse(
    val id: String,
    val status: String,
    val createdAt: String,
)
