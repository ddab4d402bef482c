/*
 * A serializable leave record; reason and createdAt become null when missing from the JSON.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeaveItem(
    val id: String,
    val kind: String,
    val startDate: String,
    val endDate: String,
    val reason: String? = null,
    val status: String,
    val createdAt: String? = null,
)
