/*
 * Holds the notification list and unread count for a screen, loading them from the repository and
 * changing read marks locally only after the server call succeeds. refresh runs once when the
 * object is built and again on demand. A failed load keeps the earlier items and sets loadFailed,
 * while a successful load replaces the whole state. markRead and markAllRead rebuild state from a
 * snapshot taken after the server answers, so nothing changes when the repository reports false.
 */
package sa.braritra.portal.feature.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.model.NotificationItem
import sa.braritra.portal.data.repository.NotificationsRepository

class NotificationsViewModel(private val repo: NotificationsRepository) : ViewModel() {

    private val _state = MutableStateFlow(NotificationsUiState())
    val state: StateFlow<NotificationsUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // Sets loading before the coroutine starts so observers see it at once, and clears
        // loadFailed so a retry hides the previous error.
        _state.value = _state.value.copy(loading = true, loadFailed = false)
        viewModelScope.launch {
            val snap = repo.load()
            _state.value = if (snap == null) {
                _state.value.copy(loading = false, loadFailed = true)
            } else {
                // Builds a fresh state rather than a copy, so any other field goes back to its
                // default.
                NotificationsUiState(loading = false, items = snap.items, unread = snap.unread)
            }
        }
    }

    /** Marks one delivery read on the server and, on success, updates it locally. */
    fun markRead(deliveryId: String) {
        viewModelScope.launch {
            if (repo.markRead(deliveryId)) {
                // The read time is ISO-8601 text from the device clock, not a server time.
                val now = Instant.now().toString()
                val cur = _state.value
                val newItems: List<NotificationItem> = cur.items.map { n ->
                    if (n.id == deliveryId && n.readAt == null) n.copy(readAt = now) else n
                }
                // Only an item that was unread lowers the count, floored at zero, e.g. 0 - 1 gives 0.
                val wasUnread = cur.items.any { it.id == deliveryId && it.readAt == null }
                _state.value = cur.copy(items = newItems, unread = if (wasUnread) (cur.unread - 1).coerceAtLeast(0) else cur.unread)
            }
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            if (repo.markAllRead()) {
                val now = Instant.now().toString()
                val cur = _state.value
                val newItems: List<NotificationItem> = cur.items.map { n ->
                    if (n.readAt == null) n.copy(readAt = now) else n
                }
                _state.value = cur.copy(items = newItems, unread = 0)
            }
        }
    }
}
