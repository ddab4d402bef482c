package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * readAt has a default, so a payload without it still decodes, as null.
 */
@Serializable
data class NotificationItem(
    val id: String,
    val notificationId: String,
    val title: String,
    val body: String,
    val sentAt: String,
    val readAt: String? = null,
    /** What the message points at, e.g. {"kind":"TASK_WORK","taskId":"…"}. */
    val dataPayload: JsonElement? = null,
)
