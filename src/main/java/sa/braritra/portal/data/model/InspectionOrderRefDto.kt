/*
 * Serializable order reference where the creator name is required and the employee name and note
 * default to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionOrderRefDto(
    val createdByName: String,
    val employeeName: String? = null,
    val note: String? = null,
)
