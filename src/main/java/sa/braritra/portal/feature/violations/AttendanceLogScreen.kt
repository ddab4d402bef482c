/*
 * Shows one month of attendance as a scrollable log that combines the attendance history with
 * violations. The violations list is fetched once per reloadKey, and the month's history is
 * fetched on every month change or retry. Both are grouped by date into rows, newest first, which
 * feed the summary metrics, the incidents filter and a DayRow per day. monthKey drives the
 * refetch, and the Retry button bumps reloadKey, which reruns both fetches. Only a row whose
 * violation has an open window is tappable; it passes that violation's id to onOpenExcuse.
 */
package sa.braritra.portal.feature.violations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.core.ui.pick
import sa.braritra.portal.data.model.AttendanceHistoryResponse
import sa.braritra.portal.data.model.ViolationDto
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Among one day's violations, pick the one to surface: open fill-the-form ≺ awaiting HR ≺ notified ≺ reviewed.
 * Null for an empty list.
 */
private fun mostRelevant(list: List<ViolationDto>, now: Long): ViolationDto? =
    list.minByOrNull { v ->
        when {
            // Lower rank wins, so for a day holding an APPROVED and an EXCUSE_SUBMITTED violation
            // the ranks are 3 and 1 and the EXCUSE_SUBMITTED one is picked; on a tie minByOrNull
            // keeps the earliest in list order, and the window check outranks any status.
            isWindowOpen(v, now)                   -> 0
            v.status == VioStatus.EXCUSE_SUBMITTED -> 1
            v.status == VioStatus.NOTIFIED         -> 2
            v.status == VioStatus.APPROVED         -> 3
            else                                   -> 4
        }
    }

/** Month-by-month attendance log: each day's attendance merged with that day's most relevant violation. */
@Composable
fun AttendanceLogScreen(
    onClose: () -> Unit,
    onOpenExcuse: (String) -> Unit,
) {
    val container = vioContainer()
    val hr = container.hrRepository
    val hrV2 = container.hrV2Repository
    val now = rememberNowMillis()
    val locale = uiLocale()
    // Held in remember, so the navigation bounds stay tied to the month the screen first composed
    // in, even if the calendar month changes while it stays open.
    val currentMonth = remember { YearMonth.now() }
    var monthKey by rememberSaveable { mutableStateOf(currentMonth.toString()) }   // YM string so it survives rotation
    val shownMonth = YearMonth.parse(monthKey)
    var incidentsOnly by rememberSaveable { mutableStateOf(false) }

    // Plain remember, not saveable: after the screen is recreated these start empty, the effects
    // below run again and the data is fetched afresh.
    var violations by remember { mutableStateOf<List<ViolationDto>>(emptyList()) }
    var history by remember { mutableStateOf<AttendanceHistoryResponse?>(null) }
    // True when the attendance-history call FAILED, as distinct from "succeeded with no records". Lets the card
    // show a retry instead of the same "no info" line a genuine empty month gets.
    var historyFailed by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // Bumped by the error state's Retry to re-run both fetches below.
    var reloadKey by remember { mutableStateOf(0) }

    // Keyed only on reloadKey, so switching months reuses the same list and filters it locally; on
    // failure the previous list stays, which is empty before the first success.
    LaunchedEffect(reloadKey) { hrV2.violations().onSuccess { violations = it } }
    // Runs per month and per retry; historyFailed and history are cleared first so an earlier
    // failure or month doesn't stay up while the new call is in flight.
    LaunchedEffect(monthKey, reloadKey) {
        loading = true
        historyFailed = false
        history = null
        // A failure leaves history null and sets historyFailed, which selects the Retry card below
        // instead of the empty-month text.
        val result = hr.attendanceHistory(monthKey)
        history = result.getOrNull()
        historyFailed = result.isFailure
        loading = false
    }

    // Violations whose date doesn't parse yield null and never equal shownMonth, so they never
    // appear on this screen.
    val monthViolations = violations.filter { v -> parseDate(v.date)?.let { YearMonth.from(it) } == shownMonth }
    // The !! holds because the filter above kept only violations whose parseDate gave a date in
    // the shown month.
    val violationsByDay = monthViolations.groupBy { parseDate(it.date)!! }
    // Days with unparseable dates are dropped; if two entries share a date, toMap keeps the later
    // one.
    val historyDays = history?.days.orEmpty().mapNotNull { d -> parseDate(d.date)?.let { it to d } }.toMap()

    // Union of both sources: a day with only a violation and no history record still gets a row,
    // and one with both appears once, newest day first.
    val allDays = (historyDays.keys + violationsByDay.keys).distinct().sortedDescending()
    val rows = allDays.map { d -> LogRow(d, historyDays[d], violationsByDay[d]?.let { group -> mostRelevant(group, now) }) }
    // Counts every non-waived violation in the month, not one per day, and ignores incidentsOnly,
    // so it can exceed the number of rows with a violation.
    val incidentCount = monthViolations.count { it.status != VioStatus.WAIVED }
    val shownRows = if (incidentsOnly) rows.filter { it.violation != null } else rows

    // Forward navigation stops at the current month.
    val canNext = shownMonth.isBefore(currentMonth)
    // With MAX_MONTHS_BACK at 11, the earliest reachable month is the current one minus 11,
    // because canPrev turns false once shownMonth is no longer after it, giving twelve months in
    // all.
    val canPrev = shownMonth.isAfter(currentMonth.minusMonths(MAX_MONTHS_BACK))

    Column(Modifier.fillMaxSize().background(Jar.ground).statusBarsPadding()) {
        JarHeader(title = stringResource(R.string.log_title), onBack = onClose)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Each arrow rewrites monthKey, which restarts the history effect for the new month.
            item { MonthSwitcher(label = monthLabel(shownMonth, locale), canPrev = canPrev, canNext = canNext, onPrev = { monthKey = shownMonth.minusMonths(1).toString() }, onNext = { monthKey = shownMonth.plusMonths(1).toString() }) }

            item {
                val h = history
                val days = h?.days.orEmpty()
                // LATE days count as present; "late" below is counted from latenessMinutes
                // regardless of status, so one day can add to both present and late.
                val present = days.count { it.status == "PRESENT" || it.status == "LATE" }
                val absent = days.count { it.status == "ABSENT" }
                val leave = days.count { it.status == "LEAVE" }
                val late = days.count { (it.latenessMinutes ?: 0) > 0 }
                Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While history is null (loading or failed) these four show a dash; the
                    // incidents count always shows a number because it comes from the violations
                    // list.
                    Metric(present.takeIf { days.isNotEmpty() || h != null }, stringResource(R.string.log_present), Jar.olive, Modifier.weight(1f))
                    Metric(absent.takeIf { days.isNotEmpty() || h != null }, stringResource(R.string.log_absent), Jar.danger, Modifier.weight(1f))
                    Metric(leave.takeIf { days.isNotEmpty() || h != null }, stringResource(R.string.log_status_leave), Jar.good, Modifier.weight(1f))
                    Metric(late.takeIf { days.isNotEmpty() || h != null }, stringResource(R.string.log_late), vioAmber, Modifier.weight(1f))
                    Metric(incidentCount, stringResource(R.string.log_incidents), Jar.danger, Modifier.weight(1f))
                }
            }

            item {
                Row(Modifier.padding(start = 18.dp, end = 18.dp, top = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.log_incidents), color = Jar.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Toggling only filters rows that are already built; nothing is refetched.
                    FilterChip(stringResource(R.string.log_filter_incidents), selected = incidentsOnly, onClick = { incidentsOnly = !incidentsOnly })
                }
            }

            // The spinner shows while the month's history is fetched; a month switch clears the
            // previous month's history first.
            if (loading && history == null) {
                item { Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Jar.olive, modifier = Modifier.size(26.dp)) } }
            } else if (historyFailed) {
                item {
                    Column(
                        Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Jar.card).padding(18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(R.string.vio_load_error), color = Jar.muted, fontSize = 13.sp)
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = { reloadKey++ },
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(containerColor = Jar.olive),
                        ) { Text(stringResource(R.string.vio_retry), color = Color.White) }
                    }
                }
            } else if (shownRows.isEmpty()) {
                // The empty text depends on the filter: the incidents-only message when the filter
                // hides every day, the general one when the month has no days at all.
                item { Text(if (incidentsOnly) stringResource(R.string.log_empty_incidents) else stringResource(R.string.log_empty), color = Jar.muted, fontSize = 13.sp, modifier = Modifier.padding(18.dp)) }
            } else {
                // Date strings are unique keys because allDays was made distinct.
                itemsIndexed(shownRows, key = { _, r -> r.date.toString() }) { _, row ->
                    DayRow(row, now, locale, onOpenExcuse)
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun MonthSwitcher(label: String, canPrev: Boolean, canNext: Boolean, onPrev: () -> Unit, onNext: () -> Unit) {
    // Disabled arrows keep the card background and switch to the field tint, so the limit stays
    // visible without the button vanishing.
    Row(Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPrev, enabled = canPrev, modifier = Modifier.size(36.dp), colors = IconButtonDefaults.iconButtonColors(containerColor = Jar.card, disabledContainerColor = Jar.card)) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.log_prev_month), tint = if (canPrev) Jar.ink else Jar.field) }
        Text(label, color = Jar.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 14.dp))
        IconButton(onClick = onNext, enabled = canNext, modifier = Modifier.size(36.dp), colors = IconButtonDefaults.iconButtonColors(containerColor = Jar.card, disabledContainerColor = Jar.card)) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, stringResource(R.string.log_next_month), tint = if (canNext) Jar.ink else Jar.field) }
    }
}

@Composable
private fun Metric(value: Int?, label: String, color: Color, modifier: Modifier) {
    // The value takes the accent colour only when above zero; zero and the dash use ink.
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Jar.card).padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A dash when there's no data for the month (rather than a misleading 0).
        Text(value?.toString() ?: "–", color = if ((value ?: 0) > 0) color else Jar.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = Jar.muted, fontSize = 11.5.sp, maxLines = 1)
    }
}

@Composable
private fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A styled, clickable Text rather than a Material chip; selection only swaps the fill and text
    // colours.
    Text(
        text,
        color = if (selected) Color.White else Jar.ink,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (selected) Jar.olive else Jar.card).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 5.dp),
    )
}

/** "9:05 AM" from an ISO instant, in the device zone; null if absent/unparseable. */
private fun clock(iso: String?, locale: Locale): String? =
    parseInstant(iso)?.atZone(ZoneId.systemDefault())?.toLocalTime()?.format(DateTimeFormatter.ofPattern("h:mm a", locale))

@Composable
private fun DayRow(row: LogRow, now: Long, locale: Locale, onOpenExcuse: (String) -> Unit) {
    val d = row.day
    val v = row.violation
    val windowOpen = v != null && isWindowOpen(v, now)
    // A violation's status decides the dot before the day's own status, so a WAIVED violation on
    // an ABSENT day shows the good colour and any other violation shows danger.
    val dot = when {
        v?.status == VioStatus.WAIVED -> Jar.good
        v?.status == VioStatus.EXCUSE_SUBMITTED -> vioAmber
        v != null -> Jar.danger
        d?.status == "ABSENT" -> Jar.danger
        // A day counts as late by status or by any positive latenessMinutes, so a PRESENT day with
        // lateness gets amber.
        d?.status == "LATE" || (d?.latenessMinutes ?: 0) > 0 -> vioAmber
        d?.status == "PRESENT" -> Jar.good
        else -> Jar.field
    }
    // Real clock-in–clock-out span when both ends are recorded, else a single time or the status.
    val inT = clock(d?.checkInAt, locale)
    // The times line prefers clock-in and clock-out together, then either one alone with a
    // missing-side label, then a status word for ABSENT, LEAVE or HOLIDAY, else nothing.
    val outT = clock(d?.checkOutAt, locale)
    val times = when {
        inT != null && outT != null -> stringResource(R.string.log_times, inT, outT)
        inT != null -> "$inT · ${stringResource(R.string.log_no_checkout)}"
        outT != null -> "${stringResource(R.string.log_no_checkin)} · $outT"
        d?.status == "ABSENT" -> stringResource(R.string.log_status_absent)
        d?.status == "LEAVE" -> stringResource(R.string.log_status_leave)
        d?.status == "HOLIDAY" -> stringResource(R.string.log_status_holiday)
        else -> null
    }
    // Only a real violation gets a violation line — status ABSENT with no violation is NOT a violation.
    val vioLine = v?.let { viol ->
        listOfNotNull(
            pick(viol.title, viol.titleEn),
            when {
                // While the window is open, no status text is added, since the trailing pill
                // carries the fill prompt and remaining time.
                windowOpen -> null
                viol.status == VioStatus.WAIVED -> stringResource(R.string.log_excuse_accepted)
                viol.status == VioStatus.EXCUSE_SUBMITTED -> stringResource(R.string.log_excuse_pending)
                // APPROVED with no excuseCategory reads as no excuse sent in time; APPROVED with a
                // category reads as confirmed.
                viol.status == VioStatus.APPROVED && viol.excuseCategory == null -> stringResource(R.string.log_no_excuse_in_time)
                viol.status == VioStatus.APPROVED -> stringResource(R.string.log_confirmed)
                else -> null
            },
        ).joinToString(" · ")
    }
    // When neither part exists the result is an empty string, which the blank check below hides.
    val subline = listOfNotNull(times, vioLine).joinToString(" · ")
    // Only open-window rows get the tint and click handler; v!! holds there because windowOpen
    // already required v to be non-null.
    Row(
        Modifier.fillMaxWidth()
            .then(if (windowOpen) Modifier.background(Color(0xFFFCF4F2)).clickable { onOpenExcuse(v!!.id) } else Modifier)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Column(Modifier.weight(1f)) {
            // The locale's full weekday name plus the day of the month, since the month itself is
            // in the switcher.
            Text(row.date.format(DateTimeFormatter.ofPattern("EEEE d", locale)), color = Jar.ink, fontWeight = FontWeight.SemiBold)
            if (subline.isNotBlank()) Text(subline, color = Jar.muted, fontSize = 12.sp)
        }
        when {
            // Pill order mirrors the dot: open window first, then pending and accepted, then any
            // other violation status (NOTIFIED, APPROVED, others) as a violation.
            windowOpen -> Pill(stringResource(R.string.log_fill, durationText(remainingMillis(v!!, now))), Tone.Danger)
            v?.status == VioStatus.EXCUSE_SUBMITTED -> Pill(stringResource(R.string.log_with_management), Tone.Warn)
            v?.status == VioStatus.WAIVED -> Pill(stringResource(R.string.log_accepted), Tone.Good)
            v != null -> Pill(stringResource(R.string.log_became_violation), Tone.Danger)
            // corroborating status line only when there's no violation pill above
            d?.status == "ABSENT" -> Pill(stringResource(R.string.log_status_absent), Tone.Danger)
            (d?.latenessMinutes ?: 0) > 0 -> Pill(stringResource(R.string.log_late_pill, d!!.latenessMinutes!!), Tone.Warn)
            // With no violation and no absence or lateness, LEAVE gets a neutral pill; otherwise
            // positive hoursWorked is shown as plain text, and a day with none of these gets no
            // trailing element.
            d?.status == "LEAVE" -> Pill(stringResource(R.string.log_status_leave), Tone.Neutral)
            (d?.hoursWorked ?: 0.0) > 0 -> Text(stringResource(R.string.log_hours, formatHours(d!!.hoursWorked!!)), color = Jar.muted, fontSize = 12.sp)
        }
    }
}

/**
 * Months before the current one that the switcher may reach; a Long because YearMonth.minusMonths
 * takes one.
 */
private const val MAX_MONTHS_BACK = 11L

/** "75.5" → "75.5"; "50.0" → "50"; "8.0" → "8". */
private fun formatHours(h: Double): String = if (h % 1.0 == 0.0) h.toInt().toString() else "%.1f".format(Locale.US, h)
