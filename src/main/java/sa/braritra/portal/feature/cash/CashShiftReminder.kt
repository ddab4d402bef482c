package sa.braritra.portal.feature.cash

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R

private const val PREFS = "cash_reminder"
private const val KEY_DISMISSED_ON = "dismissed_on" // KSA date we were dismissed for

/**
 * The Riyadh date, not the device zone, decides "today", so a dismissal expires at KSA midnight
 * even on a phone set to another zone. ISO form, e.g. 2024-03-05, compares by plain string
 * equality.
 */
internal fun todayKsa(): String =
    LocalDate.now(ZoneId.of("Asia/Riyadh")).toString() // YYYY-MM-DD

/**
 * A missing key yields null, which never equals a date string, so a fresh install counts as not
 * dismissed.
 */
private fun isDismissedToday(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(KEY_DISMISSED_ON, null) == todayKsa()

private fun markDismissedToday(context: Context) {
    // apply writes asynchronously; the in-memory state already reflects the dismissal, so the
    // delay is not visible here.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString(KEY_DISMISSED_ON, todayKsa()).apply()
}

/**
 * Shift nudge overlay. Renders nothing unless the user is checked in AND
 * neither an own shift nor an open branch shift exists. Two presentations:
 *  - [justCheckedIn] = true  → blocking modal (shown right after a fresh check-in)
 *  - [justCheckedIn] = false → a non-blocking reminder card, unless dismissed
 *    for today ("not now" is persisted per KSA date)
 * Both route to [onOpenShift] to open the shift.
 *
 * @param onConsumeJustCheckedIn clears the host's one-shot flag.
 */
@Composable
fun CashShiftReminder(
    checkedIn: Boolean,
    justCheckedIn: Boolean,
    onConsumeJustCheckedIn: () -> Unit,
    onOpenShift: () -> Unit,
) {
    val context = LocalContext.current
    val repo = remember { (context.applicationContext as JarPortalApp).container.cashRepository }

    var needsShift by remember { mutableStateOf(false) }
    // Read once per composition entry; the effect does not re-read it, so a dismissal made
    // elsewhere the same day only shows up after recomposition from scratch or via the local flag
    // set in dismiss.
    var dismissedToday by remember { mutableStateOf(isDismissedToday(context)) }

    // Re-read the shift state whenever the check-in or the fresh-check-in flag
    // changes.
    LaunchedEffect(checkedIn, justCheckedIn) {
        if (!checkedIn) {
            needsShift = false
            return@LaunchedEffect
        }
        // getOrNull turns a failed load into null, treated as no shift needed.
        val data = repo.loadCurrent().getOrNull()
        // The employee's own shift or the branch's open shift both count as covered.
        needsShift = data != null && data.shift == null && !data.branchShiftOpen
    }

    // Nothing renders until the effect has loaded, since needsShift starts false; a failed or null
    // load also keeps everything hidden rather than nagging on stale data.
    if (!checkedIn || !needsShift) return

    // Dismiss both persists the KSA date and flips local state so the card disappears at once
    // without waiting for a re-read; it also clears the one-shot flag so the modal closes.
    val dismiss: () -> Unit = remember(context, onConsumeJustCheckedIn) {
        { markDismissedToday(context); dismissedToday = true; onConsumeJustCheckedIn() }
    }
    // The one-shot flag is cleared before navigating so returning to this screen does not pop the
    // modal again.
    val open: () -> Unit = remember(onConsumeJustCheckedIn, onOpenShift) {
        { onConsumeJustCheckedIn(); onOpenShift() }
    }

    // Just checked in → ALWAYS the blocking modal; never consult the persisted
    // "not now" here, so every fresh check-in prompts again.
    if (justCheckedIn) {
        // Tapping outside only clears the one-shot flag and does not persist "not now", so the
        // card still appears afterwards that day.
        AlertDialog(
            onDismissRequest = onConsumeJustCheckedIn,
            title = { Text(stringResource(R.string.cash_reminder_title)) },
            text = { Text(stringResource(R.string.cash_reminder_body)) },
            confirmButton = {
                Button(onClick = open) {
                    Text(stringResource(R.string.cash_reminder_open))
                }
            },
            dismissButton = {
                TextButton(onClick = dismiss) {
                    Text(stringResource(R.string.cash_reminder_not_me))
                }
            },
        )
    }

    // Otherwise show the card only if it hasn't been dismissed for today. Starts
    // showing as soon as the shift is needed (overlapping the modal is harmless —
    // the modal renders above it).
    if (dismissedToday) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 480.dp)
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFEF3C7))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.cash_reminder_title),
            fontWeight = FontWeight.Bold,
            color = Color(0xFF78350F),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            stringResource(R.string.cash_reminder_body),
            color = Color(0xFF78350F),
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = open,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97706), contentColor = Color.White),
            ) { Text(stringResource(R.string.cash_reminder_open)) }
            TextButton(onClick = dismiss) {
                Text(stringResource(R.string.cash_reminder_not_me))
            }
        }
    }
}
