package sa.braritra.portal.feature.shell

import sa.braritra.portal.feature.notifications.NotificationsViewModel

/**
 * Zero-argument callback that only forwards to viewModel.markAllRead and keeps no state.
 */
private class NotificationsListMarkAllRead(
    private val viewModel: NotificationsViewModel,
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.markAllRead()
    }
}
