/*
 * Lists the user's violations with a total for the current month, and lets the user acknowledge
 * each one, object to it or open its excuse form. A reload counter keys the fetch. The helper act
 * runs an action, records a result message and bumps the counter so the list is fetched again.
 * Objections go through a dialog shown while objecting holds a violation. ViolationCard picks the
 * status pill, penalty line and buttons from each violation's status, flags and excuse window,
 * judged at the time the screen opened.
 */
package sa.braritra.portal.feature.violations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.launch
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.core.ui.pick
import sa.braritra.portal.data.model.ViolationDto

/** Overlay.Violations: the user's violations with their penalty, status and answers. */
@Composable
fun ViolationsScreen(onClose: () -> Unit, onOpenExcuse: (String) -> Unit) {
    val repo = vioContainer().hrV2Repository
    val scope = rememberCoroutineScope()
    // Fixed at first composition, so window checks and countdowns on the cards use the opening
    // time even after reloads.
    val now = rememberNowMillis()
    var reload by remember { mutableIntStateOf(0) }
    var list by remember { mutableStateOf<Result<List<ViolationDto>>?>(null) }
    var message by remember { mutableStateOf<Int?>(null) }
    var objecting by remember { mutableStateOf<ViolationDto?>(null) }
    // Runs on each increment; list keeps the previous result until the new one arrives, so the old
    // cards stay visible during a reload.
    LaunchedEffect(reload) { list = repo.violations() }

    // Shows ok on success or the action error on failure, then reloads either way; with ok set to
    // null a success clears any earlier message.
    fun act(ok: Int?, call: suspend () -> Result<Unit>) {
        scope.launch {
            message = if (call().isSuccess) ok else R.string.vio_action_error
            reload++
        }
    }

    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.vio_title), onClose)
        // The colour is chosen by comparing resource ids, so only the action error shows in the
        // danger colour.
        message?.let { Text(stringResource(it), color = if (it == R.string.vio_action_error) Jar.danger else Jar.sageText, modifier = Modifier.padding(16.dp, 8.dp)) }
        val items = list?.getOrNull()
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Jar.olive) }
            // Reached when the load failed; retry increments reload to fetch again.
            items == null -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.vio_load_error), color = Jar.muted)
                SecondaryAction(stringResource(R.string.vio_retry)) { reload++ }
            }
            items.isEmpty() -> Text(stringResource(R.string.vio_empty), color = Jar.muted, modifier = Modifier.padding(24.dp))
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    // Sums the amounts of violations dated in the current month by the device
                    // clock, skipping unreadable dates; 50.0 and 25.5 this month plus 100.0 last
                    // month give 75.5, which money prints as 75.50.
                    val month = items.filter { parseDate(it.date)?.let(YearMonth::from) == YearMonth.now() }.sumOf { it.amount }
                    Text(stringResource(R.string.vio_month_total, stringResource(R.string.vio_currency, money(month))), color = Jar.ink, fontWeight = FontWeight.SemiBold)
                }
                // Keying cards by violation id keeps each card's identity when a reload changes
                // the list.
                items(items, key = { it.id }) { v ->
                    ViolationCard(
                        v, now,
                        onExcuse = { onOpenExcuse(v.id) },
                        onAcknowledge = { act(null) { repo.acknowledge(v.id) } },
                        onObject = { objecting = v },
                    )
                }
            }
        }
    }

    // The dialog exists only while objecting is set; send, cancel and dismiss all clear it.
    objecting?.let { v ->
        var text by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { objecting = null },
            title = { Text(stringResource(R.string.vio_object_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.vio_object_once), color = Jar.muted, fontSize = 13.sp)
                    // Send stays disabled while this text is blank; sending closes the dialog
                    // first, posts the trimmed text, and then act reloads the list.
                    OutlinedTextField(text, { text = it }, placeholder = { Text(stringResource(R.string.vio_object_hint)) }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton({ objecting = null; act(R.string.vio_objected_ok) { repo.object_(v.id, text.trim()) } }, enabled = text.isNotBlank()) {
                    Text(stringResource(R.string.vio_object_send))
                }
            },
            dismissButton = { TextButton({ objecting = null }) { Text(stringResource(R.string.vio_cancel)) } },
        )
    }
}

@Composable
private fun ViolationCard(v: ViolationDto, now: Long, onExcuse: () -> Unit, onAcknowledge: () -> Unit, onObject: () -> Unit) {
    // Computed once per card and used for the pill, the countdown line and the excuse button, so
    // all three agree.
    val open = isWindowOpen(v, now)
    JarCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(pick(v.title, v.titleEn), color = Jar.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The first match wins: a server status comes before the acknowledged flag, which
            // comes before the window, so an acknowledged violation with an open window shows as
            // acknowledged.
            when {
                v.status == VioStatus.EXCUSE_SUBMITTED -> Pill(stringResource(R.string.vio_status_submitted), Tone.Warn)
                v.status == VioStatus.WAIVED -> Pill(stringResource(R.string.vio_status_waived), Tone.Good)
                v.status == VioStatus.APPROVED -> Pill(stringResource(R.string.vio_status_confirmed), Tone.Danger)
                v.acknowledgedAt != null -> Pill(stringResource(R.string.vio_status_ack), Tone.Neutral)
                open -> Pill(stringResource(R.string.vio_status_new), Tone.Danger)
                else -> Pill(stringResource(R.string.vio_status_window_closed), Tone.Neutral)
            }
        }
        // Only missing minutes and days are dropped; date and occurrence are kept even when blank.
        val detail = listOfNotNull(
            v.date,
            pick(v.occurrence, v.occurrenceEn),
            v.minutes?.let { stringResource(R.string.vio_minutes, it) },
            v.days?.let { stringResource(R.string.vio_days, it) },
        ).joinToString(" · ")
        Text(detail, color = Jar.muted, fontSize = 13.sp)
        // A positive amount puts the formatted sum with currency inside the penalty text; zero or
        // less appends the no-deduction note after it.
        Text(
            if (v.amount > 0) stringResource(R.string.vio_expected_penalty, pick(v.penalty, v.penaltyEn) + " · " + stringResource(R.string.vio_currency, money(v.amount)))
            else stringResource(R.string.vio_expected_penalty, pick(v.penalty, v.penaltyEn)) + " · " + stringResource(R.string.vio_no_deduction),
            color = Jar.ink, fontSize = 13.sp,
        )
        v.reply?.let { Text(stringResource(R.string.vio_your_objection, it), color = Jar.muted, fontSize = 13.sp) }
        if (open) Text(stringResource(R.string.vio_excuse_left, durationText(remainingMillis(v, now))), color = Jar.dangerText, fontSize = 13.sp)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (open) PrimaryAction(stringResource(R.string.vio_send_excuse), onClick = onExcuse)
            // Acknowledge shows for notified violations not yet acknowledged, whether or not the
            // excuse window is open.
            if (v.status == VioStatus.NOTIFIED && v.acknowledgedAt == null) SecondaryAction(stringResource(R.string.vio_acknowledge), onClick = onAcknowledge)
            // The objection button follows the server's canReply flag alone.
            if (v.canReply) SecondaryAction(stringResource(R.string.vio_object), onClick = onObject)
        }
    }
}

/**
 * Whole amounts print without decimals, so 50.0 prints 50; others use two decimals under the US
 * locale, so 12.5 prints 12.50 with a dot whatever the device locale.
 */
private fun money(amount: Double): String = if (amount % 1.0 == 0.0) amount.toInt().toString() else "%.2f".format(Locale.US, amount)
