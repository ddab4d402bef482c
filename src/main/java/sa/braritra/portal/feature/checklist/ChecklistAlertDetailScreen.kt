/*
 * Shows one checklist alert, fetched by id from the app container's checklist repository, and lets
 * the user post a written note against it. A single remembered state object holds the loading
 * flag, load error, loaded detail, note draft, submitting flag and submit error, and every handler
 * changes it through copy. Loading runs when the screen first appears and again after each
 * successful note submission, so a newly posted note shows in the refreshed timeline. The private
 * composables only render parts of the loaded detail and hold no state of their own.
 */
package sa.braritra.portal.feature.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.data.model.AlertTimelineEntry
import sa.braritra.portal.data.model.ChecklistAlertBound
import sa.braritra.portal.data.model.ChecklistAlertDetail
import sa.braritra.portal.data.model.ChecklistAlertStatus

/**
 * Detail screen for a single checklist alert:
 *   - Header: status badge + template name.
 *   - Context: item, value vs. bound, triggeredAt, cashier, branch.
 *   - Timeline: view and action events with author and timestamp.
 *   - Action form: free-text note with a submit button.
 */
@Composable
fun ChecklistAlertDetailScreen(
    alertId: String,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // The cast fails with a ClassCastException if the application object is not a JarPortalApp.
    val container = (ctx.applicationContext as JarPortalApp).container
    val repo = container.checklistRepository
    val scope = rememberCoroutineScope()

    // This state is not keyed on alertId, so when the id changes, the old values stay in place
    // until load replaces them.
    val state = remember { mutableStateOf(DetailState()) }

    // The loading flag is set before the coroutine starts, so the spinner appears at once. On
    // failure, any previously loaded data is kept, but the error branch below hides it.
    fun load() {
        state.value = state.value.copy(loading = true, error = null)
        scope.launch {
            repo.loadAlert(alertId)
                .onSuccess { d -> state.value = state.value.copy(loading = false, data = d) }
                .onFailure { e -> state.value = state.value.copy(loading = false, error = e.message) }
        }
    }
    // This runs load on first composition and again each time alertId changes.
    LaunchedEffect(alertId) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.alerts_detail_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Rendering follows a fixed order: loading first, then error, then data. Each early
            // return ends the column lambda, so nothing below it is drawn.
            if (state.value.loading) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                return@Column
            }
            state.value.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                return@Column
            }
            // If there is no error and no data yet, the column stays empty.
            val d = state.value.data ?: return@Column

            AlertDetailHeader(d)
            HorizontalDivider()
            AlertContextBox(d)
            HorizontalDivider()

            Text(
                text = stringResource(R.string.alerts_timeline_title),
                fontWeight = FontWeight.Bold,
            )
            // An empty timeline gets a placeholder line instead of rows.
            if (d.timeline.isEmpty()) {
                Text(
                    text = stringResource(R.string.alerts_no_actions_yet),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            } else {
                d.timeline.forEach { ev -> AlertTimelineRow(ev) }
            }

            HorizontalDivider()
            Text(
                text = stringResource(R.string.alerts_action_form_title),
                fontWeight = FontWeight.Bold,
            )
            // The draft lives in the shared state, so each keystroke also re-evaluates the
            // button's enabled check.
            OutlinedTextField(
                value = state.value.noteText,
                onValueChange = { state.value = state.value.copy(noteText = it) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp),
                placeholder = { Text(stringResource(R.string.alerts_action_form_placeholder)) },
            )
            // A submit error is cleared when the next submission starts and stays visible until
            // then.
            if (state.value.submitError != null) {
                Text(state.value.submitError!!, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            // The button is enabled only when it is not submitting and the trimmed note has at
            // least 3 characters; onClick repeats the length check. For example, "  ab  " trims to
            // "ab" (length 2), so the button stays disabled. The submitted text is the trimmed
            // one.
            Button(
                onClick = {
                    val text = state.value.noteText.trim()
                    // Notes shorter than 3 characters are not submitted.
                    if (text.length < 3) return@Button
                    state.value = state.value.copy(submitting = true, submitError = null)
                    scope.launch {
                        // On success, the draft is cleared and load runs. Because load sets
                        // loading, the whole column, form included, is replaced by the spinner
                        // until the reload finishes. On failure, the draft is kept so the same
                        // text can be sent again.
                        repo.submitAlertAction(alertId, text)
                            .onSuccess {
                                state.value = state.value.copy(
                                    submitting = false,
                                    noteText = "",
                                )
                                load()
                            }
                            .onFailure { e ->
                                state.value = state.value.copy(
                                    submitting = false,
                                    submitError = e.message,
                                )
                            }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.value.submitting && state.value.noteText.trim().length >= 3,
            ) {
                // While submitting, the button is disabled and shows an 18dp spinner in place of
                // its label.
                if (state.value.submitting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.alerts_action_form_submit))
                }
            }
        }
    }
}

@Composable
private fun AlertDetailHeader(d: ChecklistAlertDetail) {
    // Only the exact resource value "true" selects the nameAr and labelAr fields; any other value
    // takes the other branch.
    val isAr = stringResource(R.string.locale_is_ar) == "true"
    // When isAr is false and nameEn is null, nameAr is shown, so both branches always yield a
    // name.
    val tplName = if (isAr) d.template.nameAr else (d.template.nameEn ?: d.template.nameAr)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This tint is the same value the OPEN badge and the actual-value row use.
            Icon(Icons.Filled.Warning, contentDescription = null, tint = Color(0xFFDC2626))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.alerts_detail_title), fontWeight = FontWeight.Bold)
            // The weighted spacer pushes the status badge to the far end of the row.
            Spacer(Modifier.weight(1f))
            AlertStatusBadgeLarge(d.status)
        }
        Text(tplName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

@Composable
private fun AlertContextBox(d: ChecklistAlertDetail) {
    val isAr = stringResource(R.string.locale_is_ar) == "true"
    // This uses the same fallback as the template name: labelEn when present, otherwise labelAr.
    val itemLabel = if (isAr) d.item.labelAr else (d.item.labelEn ?: d.item.labelAr)
    // A null branch gives a null branchName, and the branch row at the end is then left out.
    val branchName = d.branch?.let { if (isAr) it.nameAr else (it.nameEn ?: it.nameAr) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AlertLabeledRow(stringResource(R.string.alerts_ctx_item), itemLabel)
        // The actual value uses the OPEN tint and bold weight. Its text comes from alertFormatNum,
        // as the bound value's does.
        AlertLabeledRow(
            stringResource(R.string.alerts_ctx_value),
            d.actualValue.alertFormatNum(),
            valueColor = Color(0xFFDC2626),
            bold = true,
        )
        // Only MIN gets the min label; every other bound value gets the max label.
        val boundKind = if (d.bound == ChecklistAlertBound.MIN)
            stringResource(R.string.alerts_bound_min)
        else
            stringResource(R.string.alerts_bound_max)
        AlertLabeledRow(
            stringResource(R.string.alerts_ctx_bound),
            "$boundKind ${d.boundValue.alertFormatNum()}",
        )
        // For an ISO-8601-style timestamp, the first 16 characters are the 10-character date, the
        // T and the 5-character hours:minutes. Replacing the T leaves "date HH:MM", and seconds
        // and zone are dropped. A shorter string is kept whole.
        AlertLabeledRow(
            stringResource(R.string.alerts_ctx_triggered),
            d.triggeredAt.take(16).replace("T", " "),
        )
        // The cashier and branch rows appear only when their values are non-null.
        d.cashierName?.let { AlertLabeledRow(stringResource(R.string.alerts_ctx_cashier), it) }
        branchName?.let { AlertLabeledRow(stringResource(R.string.alerts_ctx_branch), it) }
    }
}

/**
 * The label sits at the start and the weighted spacer pushes the value to the end of the row. The
 * default Color.Unspecified lets the value Text fall back to its inherited color.
 */
@Composable
private fun AlertLabeledRow(
    label: String,
    value: String,
    valueColor: Color = Color.Unspecified,
    bold: Boolean = false,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = valueColor, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
private fun AlertTimelineRow(ev: AlertTimelineEntry) {
    // Only the exact kind "ACTION_WRITTEN" gets the action tint, edit icon and action label. Every
    // other kind, including unknown ones, is drawn as a view event.
    val tint = if (ev.kind == "ACTION_WRITTEN") Color(0xFF16A34A) else Color(0xFF2563EB)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = if (ev.kind == "ACTION_WRITTEN") Icons.Filled.Edit else Icons.Filled.Visibility,
            contentDescription = null,
            modifier = Modifier.size(18.dp).padding(top = 2.dp),
            tint = tint,
        )
        Column(modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(
                    text = if (ev.kind == "ACTION_WRITTEN") stringResource(R.string.alerts_timeline_action)
                           else stringResource(R.string.alerts_timeline_viewed),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The author name follows the event label after a middle-dot separator.
                Text(" · ${ev.userName}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // The timestamp is trimmed to minutes in the same way as triggeredAt in the
                // context box.
                Text(
                    ev.createdAt.take(16).replace("T", " "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                )
            }
            // The note line appears only for entries whose noteText is non-null.
            ev.noteText?.let { Text(it, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun AlertStatusBadgeLarge(s: ChecklistAlertStatus) {
    // Because this when is used as an expression over the enum, adding a status constant will not
    // compile until it gets a label and color here.
    val (label, color) = when (s) {
        ChecklistAlertStatus.OPEN -> stringResource(R.string.alerts_status_open) to Color(0xFFDC2626)
        ChecklistAlertStatus.ACKNOWLEDGED -> stringResource(R.string.alerts_status_ack) to Color(0xFFD97706)
        ChecklistAlertStatus.RESOLVED -> stringResource(R.string.alerts_status_resolved) to Color(0xFF16A34A)
    }
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
