/*
 * Holds one work item as a kotlinx-serializable value, with its status, approval, timing,
 * permissions, history and blocker details.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

/**
 * Only id, title and status lack defaults, so decoding fails without them; any other absent field
 * becomes null, false or an empty list.
 */
@Serializable
data class WorkItem(
    val id: String,
    val title: String,
    val status: String,
    val approval: String? = null,
    val dueAt: String? = null,
    val createdAt: String? = null,
    val completionPendingReview: Boolean = false,
    val description: String? = null,
    val canSubmitCompletion: Boolean = false,
    val actionVersion: String? = null,
    val canComment: Boolean = false,
    val allowedStatuses: List<String> = emptyList(),
    val history: List<WorkEvent> = emptyList(),
    val historyLimited: Boolean = false,
    val actionsEnabled: Boolean = false,
    val assigneeName: String? = null,
    val overdue: Boolean = false,
    val blockerNote: String? = null,
)
