/*
 * Immutable kotlinx.serialization record; no field has a default, so decoding fails if any is
 * missing.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PermissionCreateResponse(
    val id: String,
    val hours: Double,
    val status: String,
    val createdAt: String
)
