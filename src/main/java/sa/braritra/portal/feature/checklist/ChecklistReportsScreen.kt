/*
 * Shows a checklist reports area that switches in place between a list of sent checklist
 * instances, an alerts view and two detail screens, all driven by one remembered navigation value.
 * The list builds a ReportsViewModel from the app container's checklist repository, asks it to
 * load once on entry, and renders its state as a spinner, an error, a no-access message or a lazy
 * list. Each pending instance row can send a reminder: the row starts a coroutine in its own
 * scope, which awaits vm.remind running in the list's scope, then shows the outcome for two
 * seconds. Timestamps are printed in Riyadh local time by formatKsa.
 */
package sa.braritra.portal.feature.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.data.model.ChecklistReportItem

/**
 * Checklist reports navigation:
 *   1. Top of list: a card linking to the alerts view.
 *   2. Below it, the list of sent checklist instances.
 *   3. Tapping the alerts card goes to [ChecklistAlertsScreen].
 *   4. Tapping an alert opens [ChecklistAlertDetailScreen].
 *   5. Tapping an instance opens [ChecklistInstanceDetailScreen].
 */
private sealed class ReportsView {
    data object List : ReportsView()
    data object Alerts : ReportsView()
    data class AlertDetail(val id: String) : ReportsView()
    data class InstanceDetail(val id: String) : ReportsView()
}

/**
 * Routes between the four views, handing each child only callbacks that set view. Back from an
 * alert detail returns to the alerts view, while back from an instance detail returns to the list.
 * onClose is reachable only from the list.
 */
@Composable
fun ChecklistReportsScreen(onClose: () -> Unit) {
    // Kept with remember, so the chosen view survives recompositions but starts again at List
    // whenever this composable enters composition anew.
    var view by remember { mutableStateOf<ReportsView>(ReportsView.List) }
    // Binding the value to v lets the detail branches read id through a smart cast on a stable
    // local.
    when (val v = view) {
        is ReportsView.List -> ChecklistReportsList(
            onClose = onClose,
            onOpenAlerts = { view = ReportsView.Alerts },
            onOpenInstance = { view = ReportsView.InstanceDetail(it) },
        )
        is ReportsView.Alerts -> ChecklistAlertsScreen(
            onBack = { view = ReportsView.List },
            onOpenAlert = { view = ReportsView.AlertDetail(it) },
        )
        is ReportsView.AlertDetail -> ChecklistAlertDetailScreen(
            alertId = v.id,
            onBack = { view = ReportsView.Alerts },
        )
        is ReportsView.InstanceDetail -> ChecklistInstanceDetailScreen(
            instanceId = v.id,
            onBack = { view = ReportsView.List },
        )
    }
}

/**
 * Leaves composition whenever another view is shown, so the remembered view model and the load
 * effect start fresh each time the user returns to the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChecklistReportsList(
    onClose: () -> Unit,
    onOpenAlerts: () -> Unit,
    onOpenInstance: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as JarPortalApp
    val container = app.container
    // Created with remember, so it lives exactly as long as this composable stays in composition
    // and is rebuilt on the next entry.
    val vm: ReportsViewModel = remember { ReportsViewModel(container.checklistRepository) }
    val state by vm.state.collectAsState()
    // Keyed on Unit, so load runs once per entry into composition and not on each recomposition
    // caused by state changes.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChecklistReportsTitle() },
                navigationIcon = { BackNavigationIcon(onClose) },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Checked top-down, so loading wins over a leftover error. The access check applies
            // only when data is present, because null data makes the comparison false and falls
            // through to the list.
            when {
                state.loading -> CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                // The elvis is needed because state.error is read again from the delegated
                // property and cannot be smart-cast to non-null.
                state.error != null -> Text(
                    stringResource(R.string.checklist_reports_load_error, state.error ?: ""),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
                state.data?.canView == false -> Text(
                    stringResource(R.string.checklist_reports_no_access),
                    modifier = Modifier.padding(16.dp),
                )
                else -> {
                    // This scope outlives a single tap, so a reminder started through it keeps
                    // running after the row it came from scrolls away or is recycled.
                    val scope = rememberCoroutineScope()
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        contentPadding = PaddingValues(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The alerts card is always the first item, whether or not any instances
                        // exist.
                        item { AlertsEntryCard(onClick = onOpenAlerts) }
                        // Null data and an empty instance list both show the placeholder.
                        if (state.data?.instances.isNullOrEmpty()) {
                            item { NoInstancesPlaceholder() }
                        } else {
                            // data is non-null here because the branch above took the null case.
                            // onRemind starts vm.remind with async in the list's scope and awaits
                            // it from the caller's coroutine, so cancelling the caller stops only
                            // the waiting, not the request.
                            items(state.data!!.instances) { inst ->
                                ReportRow(
                                    item = inst,
                                    onRemind = { scope.async { vm.remind(inst.id) }.await() },
                                    onOpen = { onOpenInstance(inst.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AlertsEntryCard(onClick: () -> Unit) {
    // The red container is drawn at 10% alpha, so it reads as a light tint over the card surface.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFDC2626).copy(alpha = 0.10f),
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            // The warning emoji is prepended in code to the localized title, outside the string
            // resource.
            Text(
                text = "⚠️ " + stringResource(R.string.alerts_entrypoint_title),
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFFC62828),
            )
            Text(
                text = stringResource(R.string.alerts_entrypoint_subtitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Renders one instance as a tappable card. In statusColor, first is the pill background (drawn at
 * 25% alpha) and second is the label text color.
 */
@Composable
private fun ReportRow(
    item: ChecklistReportItem,
    onRemind: suspend () -> Result<Unit>,
    onOpen: () -> Unit,
) {
    // CANCELLED and any unknown status fall to the grey pair, while statusLabel still gives
    // CANCELLED its own text.
    val statusColor = when (item.status) {
        "PENDING" -> (Color(0xFFFFB300) to Color(0xFF7E5500))
        "SUBMITTED" -> (Color(0xFF4CAF50) to Color(0xFF1B5E20))
        else -> (Color(0xFFB0B0B0) to Color(0xFF555555))
    }
    // A status without a resource is shown as the raw string from the item.
    val statusLabel = when (item.status) {
        "SUBMITTED" -> stringResource(R.string.checklist_status_submitted)
        "PENDING" -> stringResource(R.string.checklist_status_pending)
        "CANCELLED" -> stringResource(R.string.status_cancelled)
        else -> item.status
    }
    val triggeredFmt = formatKsa(item.triggeredAt)
    // A null submittedAt stays null here, which selects the shorter sent text below.
    val submittedFmt = item.submittedAt?.let { formatKsa(it) }
    // "idle" | "sending" | "sent" | "error" — reminder button feedback, reset per instance.
    var reminderState by remember(item.id) { mutableStateOf("idle") }
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.templateNameAr,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(statusColor.first.copy(alpha = 0.25f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(
                        statusLabel,
                        color = statusColor.second,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // Missing branch or cashier names print as an em dash instead of the word null.
            Text(
                "🕐 ${item.triggerLabel} · 🏪 ${item.branchNameAr ?: "—"} · 👤 ${item.cashierName ?: "—"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(2.dp))
            // The filled resource takes two arguments, the sent time and the filled time. The
            // other resource takes only the sent time.
            val sentText = if (submittedFmt != null) {
                stringResource(R.string.checklist_reports_sent_filled, triggeredFmt, submittedFmt)
            } else {
                stringResource(R.string.checklist_reports_sent, triggeredFmt)
            }
            Text(
                sentText,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
            )
            // Only pending instances get the reminder button. When the status changes, this branch
            // and its pendingScope leave composition, which cancels any running reminder coroutine
            // of this row.
            if (item.status == "PENDING") {
                Spacer(Modifier.height(8.dp))
                // Tied to this row's composition, so it is cancelled when the row is disposed,
                // ending the wait and the reset timer.
                val pendingScope = rememberCoroutineScope()
                OutlinedButton(
                    onClick = {
                        if (reminderState != "sending") {
                            reminderState = "sending"
                            pendingScope.launch {
                                // onRemind waits for vm.remind, which runs in the list's scope;
                                // "sent" means the server took the reminder.
                                reminderState = try {
                                    // getOrThrow turns a failed Result into an exception, so a
                                    // failure result and a thrown error both end as "error".
                                    onRemind().getOrThrow()
                                    "sent"
                                } catch (e: Exception) {
                                    "error"
                                }
                                // Keeps "sent" or "error" on the button for two seconds before it
                                // returns to its normal label. A tap during this time is accepted,
                                // since only "sending" disables the button.
                                kotlinx.coroutines.delay(2_000)
                                reminderState = "idle"
                            }
                        }
                    },
                    enabled = reminderState != "sending",
                ) {
                    Text(
                        when (reminderState) {
                            "sending" -> stringResource(R.string.checklist_remind_sending)
                            "sent" -> stringResource(R.string.checklist_remind_sent)
                            "error" -> stringResource(R.string.checklist_err_generic)
                            else -> stringResource(R.string.checklist_remind_now)
                        },
                    )
                }
            }
        }
    }
}

// Formats an ISO instant as KSA (Asia/Riyadh) local time; returns the input unchanged if it can't be parsed.
internal fun formatKsa(iso: String): String = try {
    // An instant ending in 09:30:00Z prints as 12:30, because Riyadh is three hours ahead of UTC
    // with no daylight saving. A string without Z or an offset is rejected by Instant.parse and
    // returned as is.
    val inst = Instant.parse(iso)
    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ENGLISH)
        .withZone(ZoneId.of("Asia/Riyadh"))
    fmt.format(inst)
} catch (e: Throwable) {
    iso
}

/**
 * Builds a two-line app bar title, with the section name above a smaller grey subtitle.
 */
@Composable
private fun ChecklistReportsTitle() {
    Column {
        Text(
            stringResource(R.string.shell_checklist_reports),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            stringResource(R.string.checklist_reports_subtitle),
            color = Color(0xFF888888),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
