package sa.braritra.portal.feature.shell

import sa.braritra.portal.feature.notifications.NotificationsViewModel

/**
 * Marks every notification of [viewModel] as read.
 */
internal fun markAllReadAction(viewModel: NotificationsViewModel): () -> Unit = viewModel::markAllRead
