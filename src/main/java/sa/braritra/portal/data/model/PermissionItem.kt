/*
 * Holds one permission record as an immutable value that kotlinx.serialization can encode and
 * decode; optional fields default to null when absent.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, id, date, kind, hours, status and createdAt must be present because they have no
 * defaults.
 */
@Serializable
data class PermissionItem(
    val id: String,
    val date: String,
    val kind: String,
    val startTime: String? = null,
    val endTime: String? = null,
    val hours: Double,
    val reason: String? = null,
    val status: String,
    val approvedAt: String? = null,
    val approvedByName: String? = null,
    val rejectedReason: String? = null,
    val createdAt: String,
)
