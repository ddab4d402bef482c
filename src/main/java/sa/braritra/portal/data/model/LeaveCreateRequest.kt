/*
 * Serializable leave request body; reason is optional and defaults to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaveCreateRequest(
    val kind: String,
    val startDate: String,
    val endDate: String,
    val reason: String? = null,
)
