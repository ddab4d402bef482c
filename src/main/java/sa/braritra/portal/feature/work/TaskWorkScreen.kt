/*
 * Shows a task-work overlay whose one piece of state is a page string: "task:ID", "tasks",
 * "receipts", "receipt:ID" or "water". The chips in the top bar set that string directly. The list
 * screen's callbacks set it to a task or receipt page, and the when below picks the screen that
 * matches. Every screen gets the same work repository from the application's container. The back
 * button never changes the page; it only calls onClose.
 */
package sa.braritra.portal.feature.work

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Chip
import sa.braritra.portal.core.ui.Jar

/**
 * The shell's overlay for a task named by a notification: that task's screen, and from it the
 * task and receipt lists and the water readings. Pages are "task:ID", "tasks", "receipts",
 * "receipt:ID" and "water".
 */
@Composable
fun TaskWorkScreen(taskId: String, onClose: () -> Unit) {
    // The cast assumes the application is JarPortalApp; any other Application class would throw
    // here.
    val repo = (LocalContext.current.applicationContext as JarPortalApp).container.workRepository
    // Keyed on taskId, so a new notification for another task resets the overlay to that task's
    // page, while recompositions for the same task keep whichever page the user chose.
    var page by remember(taskId) { mutableStateOf("task:$taskId") }
    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        Row(Modifier.fillMaxWidth().background(Jar.card).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back), tint = Jar.ink)
            }
            // Horizontal scrolling keeps all three chips reachable on a narrow screen.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip counts as selected only on an exact match, so no chip is highlighted on
                // the "task:" and "receipt:" pages.
                Chip(stringResource(R.string.work_show_tasks), page == "tasks") { page = "tasks" }
                Chip(stringResource(R.string.work_show_receipts), page == "receipts") { page = "receipts" }
                Chip(stringResource(R.string.water_title), page == "water") { page = "water" }
            }
        }
        when {
            // The order matters: "water" is checked first, then the "receipt:" prefix. "receipts"
            // has no colon, so it falls through to the list, and a page such as "receipt:42" opens
            // WorkReceiptScreen with "42".
            page == "water" -> WaterScreen(repo)
            page.startsWith("receipt:") -> WorkReceiptScreen(repo, page.removePrefix("receipt:"))
            else -> WorkListScreen(
                reader = repo,
                receiving = page == "receipts",
                taskId = page.takeIf { it.startsWith("task:") }?.removePrefix("task:"),
                onTask = { page = "task:$it" },
                onReceipt = { page = "receipt:$it" },
            )
        }
    }
}
