/*
 * Holds the notifications screen state, which starts loading with no items, zero unread and no
 * failure.
 */
package sa.braritra.portal.feature.notifications

import sa.braritra.portal.data.model.NotificationItem

data class NotificationsUiState(
    val loading: Boolean = true,
    val items: List<NotificationItem> = emptyList(),
    val unread: Int = 0,
    val loadFailed: Boolean = false,
)
