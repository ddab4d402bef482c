/*
 * Shows the inbox held by a NotificationsViewModel. The screen collects the view model's state,
 * asks it to refresh once, and picks one of three bodies from that state: a spinner, a message or
 * the list. A header row offers mark-all-read only while the reported unread count is above zero.
 * Each row's click goes back to the view model to mark that row read. It may also pass a task id,
 * found by TaskWorkRoute.fromPayload, to the caller. sentTime turns each row's ISO timestamp into
 * a short local time.
 */
package sa.braritra.portal.feature.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.feature.notifications.NotificationsViewModel
import sa.braritra.portal.feature.work.TaskWorkRoute

/** The signed-in user's inbox, which MainShell owns for the Home bell, the Profile entry and the inbox itself. */
internal val LocalInbox = staticCompositionLocalOf<NotificationsViewModel> { error("no inbox outside MainShell") }

/**
 * Overlay.Notifications: the inbox, newest first. A tapped notification is marked read if it was
 * unread and, when its payload points at a task, that task id goes to [onTask].
 */
@Composable
fun NotificationsScreen(vm: NotificationsViewModel, onClose: () -> Unit, onTask: (String) -> Unit) {
    // collectAsState recomposes this screen each time the view model publishes a new state, so
    // every branch below reads the latest unread count, items and flags.
    val state by vm.state.collectAsState()
    // Keyed on vm, so the refresh runs when the screen enters composition and again only if a
    // different view model is passed, not on every recomposition.
    LaunchedEffect(vm) { vm.refresh() }
    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.notif_title), onClose)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The choice rests on the count the view model reports, not on the rows themselves; at
            // a count of 0 a plain note takes the action's place.
            if (state.unread > 0) {
                SecondaryAction(stringResource(R.string.notif_mark_all), compact = true, onClick = vm::markAllRead)
            } else {
                Text(stringResource(R.string.notif_no_unread), color = Jar.muted, fontSize = 13.sp)
            }
        }
        when {
            // The spinner shows only while a load runs with nothing to show yet; once items exist,
            // a later refresh keeps the list on screen instead of blanking it.
            state.loading && state.items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            state.items.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                // An empty list after a failed load shows the network error text; an empty list
                // after a successful load shows the empty-inbox text.
                Text(stringResource(if (state.loadFailed) R.string.login_error_network else R.string.notif_empty), color = Jar.muted)
            }
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying rows by notification id lets the lazy list keep each row's identity when
                // a refresh inserts, removes or reorders items.
                items(state.items, key = { it.id }) { n ->
                    val unread = n.readAt == null
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(if (unread) Jar.sageSoft else Jar.card)
                            .clickable {
                                if (unread) {
                                    // Only unread notifications are marked.
                                    vm.markRead(n.id)
                                }
                                // The task lookup runs for read and unread notifications alike, so
                                // tapping an already read notification still opens its task.
                                val taskId = TaskWorkRoute.fromPayload(n.dataPayload)
                                // When the payload yields no task id the screen stays where it is,
                                // and the tap has only marked the notification read.
                                if (taskId != null) {
                                    onTask(taskId)
                                }
                            }
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(if (unread) Jar.olive else Jar.line))
                        Column(Modifier.weight(1f)) {
                            Text(n.title, color = Jar.ink, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal)
                            Text(n.body, color = Jar.muted, fontSize = 13.sp)
                            Text(sentTime(n.sentAt), color = Jar.muted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats an ISO-8601 instant in the device's time zone as day, short month and 24-hour time; a
 * string Instant.parse rejects, such as one without a zone offset, is shown as it came instead of
 * failing the row.
 */
private fun sentTime(iso: String): String = runCatching {
    DateTimeFormatter.ofPattern("d MMM, HH:mm").format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
}.getOrDefault(iso)
