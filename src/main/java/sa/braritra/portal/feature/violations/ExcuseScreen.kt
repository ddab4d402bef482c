/*
 * Shows the excuse form for one violation. It loads the user's violations and finds the one with
 * the given id. From that result and the clock taken at opening it shows a spinner, an error, a
 * not-found note, a closed-window card, a success card or the form. The form keeps the category,
 * reason, leave time and next-day flag in local state. Sending validates them, builds an ISO
 * checkout instant for missed checkouts, and submits through the repository; excuseError maps a
 * failure to a message, and success switches to the done card.
 */
package sa.braritra.portal.feature.violations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.pick
import sa.braritra.portal.data.model.ViolationDto

/** The excuse categories, with the label of each; "other" needs a reason. */
private val categories = listOf(
    "forgot" to R.string.excuse_cat_forgot_generic,
    "app_problem" to R.string.excuse_cat_app_problem,
    "covered_colleague" to R.string.excuse_cat_covered_colleague,
    "manager_request" to R.string.excuse_cat_manager_request,
    "other" to R.string.excuse_cat_other,
)

/**
 * Overlay.Excuse: the excuse form of one violation while its window is open; a missed checkout
 * also asks when the user left ([shiftEndAt] from an alert fills it in).
 */
@Composable
fun ExcuseScreen(violationId: String, shiftEndAt: String?, onClose: () -> Unit) {
    val repo = vioContainer().hrV2Repository
    val scope = rememberCoroutineScope()
    // now is fixed when the screen first composes, so the window check and the countdown below
    // don't advance while the screen stays open.
    val now = rememberNowMillis()
    // null while loading; a success holding null means the id was not among the user's violations.
    var loaded by remember { mutableStateOf<Result<ViolationDto?>?>(null) }
    var category by remember { mutableStateOf<String?>(null) }
    var reason by remember { mutableStateOf("") }
    // Prefilled from shiftEndAt as a local time of day in the device zone, for example 18:30 UTC
    // on a UTC+3 device gives 21:30; an absent or unreadable value leaves the field empty.
    var leftAt by remember { mutableStateOf(parseInstant(shiftEndAt)?.atZone(ZoneId.systemDefault())?.toLocalTime()?.toString().orEmpty()) }
    // Set when the user left after midnight, so the checkout falls on the day after the
    // violation's date.
    var nextDay by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    // Holds a string resource id, not text; every edit and category pick clears it.
    var error by remember { mutableStateOf<Int?>(null) }
    var done by remember { mutableStateOf(false) }
    // Fetches the whole list and picks the match by id; it runs again only when violationId
    // changes.
    LaunchedEffect(violationId) { loaded = repo.violations().map { l -> l.firstOrNull { it.id == violationId } } }

    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.excuse_title), onClose)
        val v = loaded?.getOrNull()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Order matters: done is checked before the window, so the success card shows even if
            // the window would now count as closed.
            when {
                loaded == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Jar.olive) }
                loaded!!.isFailure -> Text(stringResource(R.string.excuse_err_generic), color = Jar.danger)
                v == null -> Text(stringResource(R.string.excuse_not_found), color = Jar.muted)
                done -> JarCard {
                    Text(stringResource(R.string.excuse_done_title), color = Jar.sageText, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.excuse_done_body), color = Jar.ink)
                    PrimaryAction(stringResource(R.string.excuse_done_ok), onClick = onClose)
                }
                // Needs canExcuse, a NOTIFIED status and a deadline after now; a missing or
                // unreadable deadline counts as closed.
                !isWindowOpen(v, now) -> JarCard {
                    Text(stringResource(R.string.excuse_closed_title), color = Jar.ink, fontWeight = FontWeight.Bold)
                    SecondaryAction(stringResource(R.string.excuse_back), onClick = onClose)
                }
                else -> {
                    JarCard {
                        Text(pick(v.title, v.titleEn), color = Jar.ink, fontWeight = FontWeight.Bold)
                        Text(v.date, color = Jar.muted, fontSize = 13.sp)
                        // Counts from the fixed opening time to the deadline and never goes below
                        // zero.
                        Text(stringResource(R.string.excuse_window_note, durationText(remainingMillis(v, now))), color = Jar.dangerText, fontSize = 13.sp)
                    }
                    Text(stringResource(R.string.excuse_what_happened), color = Jar.ink, fontWeight = FontWeight.SemiBold)
                    categories.forEach { (key, label) ->
                        val text = stringResource(if (key == "forgot" && v.isMissedCheckout) R.string.excuse_cat_forgot else label)
                        Text(
                            text,
                            color = if (category == key) Color.White else Jar.ink,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(if (category == key) Jar.olive else Jar.card)
                                .clickable { category = key; error = null }.padding(12.dp),
                        )
                    }
                    // The leave time and next-day box appear only for missed checkouts, and only
                    // then is a checkout time sent.
                    if (v.isMissedCheckout) {
                        OutlinedTextField(
                            leftAt, { leftAt = it; error = null },
                            label = { Text(stringResource(R.string.excuse_when_left)) },
                            placeholder = { Text(stringResource(R.string.excuse_pick_time)) },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(nextDay, { nextDay = it })
                            Text(stringResource(R.string.excuse_next_day), color = Jar.ink)
                        }
                    }
                    // Only the other category makes the note mandatory; the field label switches
                    // to match.
                    val required = category == "other"
                    OutlinedTextField(
                        reason, { reason = it; error = null },
                        label = { Text(stringResource(R.string.excuse_note) + " · " + stringResource(if (required) R.string.excuse_required else R.string.excuse_optional)) },
                        placeholder = { Text(stringResource(R.string.excuse_note_hint)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    error?.let { Text(stringResource(it), color = Jar.danger) }
                    // Disabled until a category is picked and while a send runs, so a double tap
                    // can't submit twice.
                    PrimaryAction(stringResource(R.string.excuse_send), enabled = category != null && !sending, fillWidth = true) {
                        // Parsed only for missed checkouts with a non-blank field; LocalTime.parse
                        // accepts forms like 21:30 or 21:30:15, and anything else gives null.
                        val time = leftAt.trim().takeIf { v.isMissedCheckout && it.isNotEmpty() }?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
                        when {
                            required && reason.isBlank() -> error = R.string.excuse_err_reason
                            // A non-blank but unreadable time blocks sending; a blank one sends no
                            // checkout time at all.
                            v.isMissedCheckout && leftAt.isNotBlank() && time == null -> error = R.string.excuse_pick_time
                            else -> {
                                sending = true
                                val checkoutAt = time?.let {
                                    // Joins the violation's date, plus one day when nextDay is
                                    // set, with the entered time in the device zone, then prints
                                    // it as a UTC instant: 23:30 at UTC+3 becomes 20:30Z on that
                                    // date.
                                    parseDate(v.date)!!.plusDays(if (nextDay) 1 else 0).atTime(it).atZone(ZoneId.systemDefault()).toInstant().toString()
                                }
                                // sending is reset after either outcome; on failure the form stays
                                // filled so the user can send again.
                                scope.launch {
                                    repo.submitExcuse(v.id, category!!, reason.trim(), checkoutAt)
                                        .onSuccess { done = true }
                                        .onFailure { error = excuseError(it.message) }
                                    sending = false
                                }
                            }
                        }
                    }
                    SecondaryAction(stringResource(R.string.excuse_later), fillWidth = true, onClick = onClose)
                }
            }
        }
    }
}

/**
 * Maps a submitExcuse failure message to a string id; not_open and already_submitted share one
 * text, and null or unknown codes get the generic error.
 */
internal fun excuseError(code: String?): Int = when (code) {
    "window_closed" -> R.string.excuse_err_closed
    "not_open", "already_submitted" -> R.string.excuse_err_not_open
    "reason_required" -> R.string.excuse_err_reason
    else -> R.string.excuse_err_generic
}
