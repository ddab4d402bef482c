/*
 * Serializable id-and-name pair for an inspector, and decoding requires both fields.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionInspectorDto(
    val id: String,
    val name: String
)
