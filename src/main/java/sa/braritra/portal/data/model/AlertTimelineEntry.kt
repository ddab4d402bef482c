package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * One row in an alert's activity timeline. [kind] says which kind of
 * entry it is; [noteText] is optional.
 */
@Serializable
data class AlertTimelineEntry(
    val kind: String,
    val userName: String,
    val noteText: String? = null,
    val createdAt: String,
)
