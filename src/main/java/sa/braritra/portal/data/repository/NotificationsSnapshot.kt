/*
 * One notification load: the items plus the separately reported unread count, not computed from
 * them.
 */
package sa.braritra.portal.data.repository

import sa.braritra.portal.data.model.NotificationItem

data class NotificationsSnapshot(
    val items: List<NotificationItem>,
    val unread: Int,
)
