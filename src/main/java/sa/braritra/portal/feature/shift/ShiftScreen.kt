/*
 * Loads the current week's shift schedule from the app container's HR repository and renders it as
 * one card per day. A reload counter keys the load, so the retry button only has to increment it.
 * The result is kept as a nullable Result, where null means the first load is still running. Dates
 * are parsed before display. DayCard renders each day's kind, hours and branch, and whether the
 * shift is in progress now.
 */
package sa.braritra.portal.feature.shift

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.core.ui.pick
import sa.braritra.portal.data.model.ShiftDayDto
import sa.braritra.portal.data.model.ShiftWeekResponse

/** Tab.Shift: this week's schedule, day by day, with today marked. */
@Composable
fun ShiftScreen() {
    // The application must be a JarPortalApp; the repository used below comes from its container.
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    // Incrementing reload restarts the LaunchedEffect below, which is how the retry button fetches
    // again.
    var reload by remember { mutableIntStateOf(0) }
    // null only until the first fetch returns; a retry does not reset it, so the error text stays
    // until the new result arrives.
    var week by remember { mutableStateOf<Result<ShiftWeekResponse>?>(null) }
    LaunchedEffect(reload) { week = container.hrV2Repository.shiftWeek() }
    val months = stringArrayResource(R.array.shift_months)
    val weekdays = stringArrayResource(R.array.shift_weekdays_full)
    // weekdays is indexed with dayOfWeek.value % 7, which maps Sunday to 0 and Monday to 1, so the
    // array must start with Sunday; a Wednesday (3) reads weekdays[3]. Months are indexed from 0,
    // so March (3) reads months[2].
    fun dayLabel(date: LocalDate) = "${weekdays[date.dayOfWeek.value % 7]} ${date.dayOfMonth} ${months[date.monthValue - 1]}"

    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.shift_title), null)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Days whose date LocalDate.parse rejects are dropped, so the list may be shorter than
            // the server's; a failed load gives null here and a successful empty week an empty
            // list.
            val days = week?.getOrNull()?.days?.mapNotNull { d -> runCatching { LocalDate.parse(d.date) }.getOrNull()?.let { it to d } }
            when {
                week == null -> CircularProgressIndicator(color = Jar.olive)
                // Reached for a failed load or a response with no day list.
                days == null -> {
                    Text(stringResource(R.string.shift_error), color = Jar.danger)
                    SecondaryAction(stringResource(R.string.shift_retry)) { reload++ }
                }
                days.isEmpty() -> Text(stringResource(R.string.shift_empty), color = Jar.muted)
                else -> {
                    // The range uses the first and last parsed days in the server's order, not the
                    // earliest and latest dates.
                    Text(stringResource(R.string.shift_week_range, dayLabel(days.first().first), dayLabel(days.last().first)), color = Jar.muted)
                    // Today is judged by the device's current date, so the highlight follows the
                    // device clock and time zone.
                    days.forEach { (date, d) -> DayCard(dayLabel(date), date == LocalDate.now(), d) }
                }
            }
        }
    }
}

@Composable
private fun DayCard(label: String, today: Boolean, d: ShiftDayDto) {
    JarCard(background = if (today) Jar.sageSoft else Jar.card) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Jar.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (today) Pill(stringResource(R.string.shift_today_label), Tone.Good)
        }
        // kind is matched as a string; any value other than shift, leave or flexible shows as a
        // day off.
        when (d.kind) {
            "shift" -> {
                val now = Instant.now()
                // Both bounds are exclusive, and the badge falls back to false when either time
                // can't be parsed; now is read once per composition, so the badge changes only
                // when the card recomposes.
                val on = runCatching { now.isAfter(Instant.parse(d.startAt)) && now.isBefore(Instant.parse(d.endAt)) }.getOrDefault(false)
                Text(stringResource(R.string.shift_range_dash, d.start.orEmpty(), d.end.orEmpty()), color = Jar.ink)
                // hours serves as both the plural count and the format argument, so the resource
                // picks the plural form and prints the number.
                val hours = d.hours?.let { pluralStringResource(R.plurals.shift_hours, it, it) }
                // Hours and branch are joined with a middle dot; a blank branch is left out, so
                // the line may hold only one of them or be empty.
                Text(listOfNotNull(hours, pick(d.branch, d.branchEn).takeIf { it.isNotBlank() }).joinToString(" · "), color = Jar.muted, fontSize = 13.sp)
                if (on) Pill(stringResource(R.string.shift_on_now), Tone.Good)
            }
            "leave" -> Text(stringResource(R.string.shift_leave), color = Jar.muted)
            "flexible" -> Text(stringResource(R.string.shift_flexible), color = Jar.muted)
            else -> Text(stringResource(R.string.shift_off), color = Jar.muted)
        }
    }
}
