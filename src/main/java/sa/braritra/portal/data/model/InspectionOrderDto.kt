/*
 * Carries one inspection order's fields for kotlinx serialization.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; overdue then becomes false and assignees an
 * empty string.
 */
@Serializable
data class InspectionOrderDto(
    val id: String,
    val branchId: String,
    val branchName: String,
    val employeeId: String? = null,
    val employeeName: String? = null,
    val note: String? = null,
    val dueDate: String? = null,
    val overdue: Boolean = false,
    val createdByName: String,
    val createdAt: String,
    val assignees: String = "",
)
