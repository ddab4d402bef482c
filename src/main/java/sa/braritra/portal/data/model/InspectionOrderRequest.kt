/*
 * Serializable request that needs only a branch id; employee, note and due date default to null
 * and assignee ids to an empty list.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionOrderRequest(
    val branchId: String,
    val employeeId: String? = null,
    val note: String? = null,
    val dueDate: String? = null,
    val assigneeUserIds: List<String> = emptyList(),
)
