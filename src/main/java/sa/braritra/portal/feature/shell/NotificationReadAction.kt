package sa.braritra.portal.feature.shell

import sa.braritra.portal.data.model.NotificationItem
import sa.braritra.portal.feature.notifications.NotificationsViewModel

private class NotificationReadAction(
    private val unread: Boolean,
    private val viewModel: NotificationsViewModel,
    private val item: NotificationItem,
) : Function0<Unit> {
    override operator fun invoke() {
        // The flag is fixed when the action is built; if false, invoking does nothing.
        if (unread) {
            viewModel.markRead(item.id)
        }
    }
}
