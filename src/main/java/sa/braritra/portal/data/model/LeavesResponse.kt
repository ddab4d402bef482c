/*
 * A list of leave records; a reply without leaves decodes as empty.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LeavesResponse(
    val leaves: List<LeaveItem> = emptyList(),
)
