/*
 * Holds a user's identity, role, optional email and branch, and optional permission flags, and is
 * decoded from payloads with kotlinx.serialization.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, name and role lack defaults, so decoding fails when any of them is absent, while a
 * missing email or branchId becomes null.
 */
@Serializable
data class UserInfo(
    val id: String,
    val name: String,
    val email: String? = null,
    val role: String,
    // Permission flags stay null when the payload omits them.
    val canCloseCashShift: Boolean? = null,
    val canViewMenu: Boolean? = null,
    val canViewMixes: Boolean? = null,
    val canViewRecipes: Boolean? = null,
    val canViewOps: Boolean? = null,
    val canViewMaterials: Boolean? = null,
    val canViewChecklistReports: Boolean? = null,
    val canViewHalaReceipts: Boolean? = null,
    val canRecordPurchases: Boolean? = null,
    val canViewFloats: Boolean? = null,
    val canManageFloats: Boolean? = null,
    val canInspectBranches: Boolean? = null,
    val branchId: String? = null,
)
