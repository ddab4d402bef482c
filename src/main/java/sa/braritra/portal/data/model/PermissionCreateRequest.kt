/*
 * Serializable payload of kind and date, with optional start time, end time and reason that
 * default to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PermissionCreateRequest(
    val kind: String,
    val date: String,
    val startTime: String? = null,
    val endTime: String? = null,
    val reason: String? = null
)
