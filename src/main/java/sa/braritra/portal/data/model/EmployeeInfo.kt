/*
 * Serializable employee record; only the branch id is optional, defaulting to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeInfo(
    val id: String,
    val fullNameAr: String,
    val branchId: String? = null,
)
