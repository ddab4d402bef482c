/*
 * Serializable employee record; branchIds decodes as an empty list when absent.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionEmployeeDto(
    val id: String,
    val name: String,
    val branchIds: List<String> = emptyList(),
)
