/*
 * Serializable listing result: work items plus limit, server time and read-only flags.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkList(
    val items: List<WorkItem>,
    val limited: Boolean,
    val limit: Int,
    val serverTime: String,
    val readOnly: Boolean,
)
