/*
 * Wraps the mobile API's notification calls so that thrown errors become null or false instead of
 * reaching callers.
 */
package sa.braritra.portal.data.repository

import sa.braritra.portal.data.api.MobileApi

class NotificationsRepository(
    private val api: MobileApi,
) {

    suspend fun load(): NotificationsSnapshot? {
        // A thrown call and an absent body both yield null, so callers cannot tell them apart.
        val response = runCatching { api.notifications() }.getOrNull() ?: return null
        val body = response.body() ?: return null
        return NotificationsSnapshot(items = body.notifications, unread = body.unread)
    }

    suspend fun markRead(deliveryId: String): Boolean =
        runCatching { api.markNotificationRead(deliveryId) }.getOrNull()?.isSuccessful == true

    suspend fun markAllRead(): Boolean =
        runCatching { api.markAllNotificationsRead() }.getOrNull()?.isSuccessful == true
}
