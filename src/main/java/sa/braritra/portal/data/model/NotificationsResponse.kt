package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is absent.
 */
@Serializable
data class NotificationsResponse(val notifications: List<NotificationItem>, val unread: Int)
