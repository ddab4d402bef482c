/*
 * Serializable inspection form data of branches, employees and categories; any list missing from
 * the input decodes as empty.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionFormDataResponse(
    val branches: List<InspectionBranchDto> = emptyList(),
    val employees: List<InspectionEmployeeDto> = emptyList(),
    val categories: List<InspectionCategoryDto> = emptyList(),
)
