/*
 * Branch id and display name, decoded from JSON by kotlinx.serialization.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionBranchDto(
    val id: String,
    val name: String,
)
