package sa.braritra.portal.feature.shell

import sa.braritra.portal.data.model.NotificationItem
import sa.braritra.portal.feature.notifications.NotificationsViewModel
import sa.braritra.portal.feature.work.TaskWorkRoute

/**
 * A notification was opened: mark it read if it was unread and, when its
 * payload points at a task, hand that task id to [onTask].
 */
internal fun openNotificationTask(
    unread: Boolean,
    vm: NotificationsViewModel,
    n: NotificationItem,
    onTask: (String) -> Unit,
): () -> Unit = {
    if (unread) {
        // Only unread notifications are marked.
        vm.markRead(n.id)
    }
    val taskId = TaskWorkRoute.fromPayload(n.dataPayload)
    if (taskId != null) {
        onTask(taskId)
    }
}
