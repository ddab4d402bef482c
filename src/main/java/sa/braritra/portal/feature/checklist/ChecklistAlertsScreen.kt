/*
 * Lists checklist alerts under a status filter. The filter, loading flag, error, access and items
 * live in one remembered AlertsState, and changing the filter re-runs a LaunchedEffect that loads
 * that status from the checklist repository. Tapping a row hands its id to onOpenAlert. A number
 * formatter, a back icon and an empty-instances text sit beside the list for use by checklist
 * screens.
 */
package sa.braritra.portal.feature.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.core.ui.pick
import sa.braritra.portal.data.model.ChecklistAlertStatus

/** The checklist alerts (values outside their bounds), filtered by status; a tap opens one. */
@Composable
fun ChecklistAlertsScreen(onBack: () -> Unit, onOpenAlert: (String) -> Unit) {
    val repo = (LocalContext.current.applicationContext as JarPortalApp).container.checklistRepository
    // Plain remember, so the filter goes back to AlertsState's default whenever the screen leaves
    // composition.
    val state = remember { mutableStateOf(AlertsState(loading = true)) }
    val status = state.value.status
    // Picking a chip copies a new status into state, which restarts this effect and cancels any
    // load still running for the old status.
    LaunchedEffect(status) {
        // Earlier items stay in state during a reload but are hidden behind the spinner.
        state.value = state.value.copy(loading = true, error = null)
        // canView arrives with the list, so a successful call with canView false shows the
        // no-access text instead of an empty list.
        repo.listAlerts(status)
            .onSuccess { state.value = state.value.copy(loading = false, canView = it.canView, items = it.alerts) }
            .onFailure { state.value = state.value.copy(loading = false, error = it.message) }
    }
    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.alerts_title), onBack)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // ALL is passed to listAlerts like any other status. The selected chip is filled olive
            // with white text.
            listOf("ALL" to R.string.alerts_filter_all, "OPEN" to R.string.alerts_filter_open, "ACKNOWLEDGED" to R.string.alerts_filter_ack, "RESOLVED" to R.string.alerts_filter_resolved)
                .forEach { (key, label) ->
                    Text(
                        stringResource(label),
                        color = if (status == key) Color.White else Jar.ink, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (status == key) Jar.olive else Jar.card)
                            .clickable { state.value = state.value.copy(status = key) }.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
        }
        val s = state.value
        // The checks run in order: loading, then error, then access, then emptiness. Any error
        // shows the generic message whatever text was stored.
        when {
            s.loading -> CircularProgressIndicator(color = Jar.olive, modifier = Modifier.padding(24.dp))
            s.error != null -> Text(stringResource(R.string.checklist_err_generic), color = Jar.danger, modifier = Modifier.padding(16.dp))
            !s.canView -> Text(stringResource(R.string.alerts_no_access), color = Jar.muted, modifier = Modifier.padding(16.dp))
            s.items.isEmpty() -> Text(stringResource(R.string.alerts_empty), color = Jar.muted, modifier = Modifier.padding(16.dp))
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by alert id so each item keeps its identity when a filter change
                // alters the list.
                items(s.items, key = { it.id }) { a ->
                    JarCard(onClick = { onOpenAlert(a.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(pick(a.itemLabelAr, a.itemLabelEn), color = Jar.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            when (a.status) {
                                ChecklistAlertStatus.OPEN -> Pill(stringResource(R.string.alerts_status_open), Tone.Danger)
                                ChecklistAlertStatus.ACKNOWLEDGED -> Pill(stringResource(R.string.alerts_status_ack), Tone.Warn)
                                ChecklistAlertStatus.RESOLVED -> Pill(stringResource(R.string.alerts_status_resolved), Tone.Good)
                            }
                        }
                        // The branch name is appended after a dot only when pick returns non-blank
                        // text.
                        Text(pick(a.templateNameAr, a.templateNameEn) + (pick(a.branchNameAr, a.branchNameEn).takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""), color = Jar.muted, fontSize = 13.sp)
                        // The timestamp is cut to its first 16 characters with T replaced by a
                        // space, so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm. Any zone suffix
                        // is dropped, not converted.
                        Text("${a.actualValue.alertFormatNum()} · ${a.triggeredAt.take(16).replace('T', ' ')}", color = Jar.dangerText, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/** "12" for a whole number, else up to two decimals: "12.5", "0.25". */
internal fun Double.alertFormatNum(): String =
    if (this % 1.0 == 0.0) toLong().toString() else "%.2f".format(Locale.US, this).trimEnd('0').trimEnd('.')

/**
 * An auto-mirrored arrow, so it points the other way in right-to-left layouts; its label is what
 * accessibility services read.
 */
@Composable
internal fun BackNavigationIcon(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
    }
}

/**
 * Shows the reports' empty text, for checklist screens that have no instances to list.
 */
@Composable
internal fun NoInstancesPlaceholder() {
    Text(stringResource(R.string.checklist_reports_empty), color = Jar.muted, modifier = Modifier.padding(16.dp))
}
