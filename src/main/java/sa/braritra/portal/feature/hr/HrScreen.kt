/*
 * Shows the HR overlay as a small section machine held in saveable state. Moving to a section
 * triggers that section's load in HrViewModel, and every section is drawn from the view model's
 * HrState flow. The new-permission form checks its times locally. It previews hours against the
 * monthly cap, submits through the view model and maps the server's error codes to messages.
 * Private helpers format hours, money, month names and clock times for the sections.
 */
package sa.braritra.portal.feature.hr

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Chip
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.data.model.PermissionCap
import sa.braritra.portal.data.model.PermissionItem

/** Overlay.Hr: the HR menu and its sections; back leads from a section to the menu. */
@Composable
fun HrScreen(onClose: () -> Unit) {
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    // remember keeps this view model only for the current composition. The section is saveable, so
    // after the activity is recreated the restored section loads its data again through the effect
    // below.
    val vm = remember { HrViewModel(container.hrRepository) }
    val state by vm.state.collectAsState()
    var section by rememberSaveable { mutableStateOf(HrSection.Menu) }
    // Shared by the header's back button and the system back handler. From the new-permission
    // form, back returns to the permissions list; from any other section it returns to the menu;
    // from the menu it closes the overlay.
    val back = {
        when (section) {
            HrSection.Menu -> onClose()
            HrSection.NewPermission -> section = HrSection.Permissions
            else -> section = HrSection.Menu
        }
    }
    // Disabled on the menu, so system back there is left to whichever handler sits outside this
    // overlay.
    BackHandler(enabled = section != HrSection.Menu, onBack = back)
    // Reruns on every section change. Permissions load only while none are held, so re-entering
    // reuses the list; attendance and payslip reload on every entry.
    LaunchedEffect(section) {
        when (section) {
            HrSection.Permissions, HrSection.NewPermission -> if (state.permissions == null) vm.loadPermissions()
            HrSection.Attendance -> vm.loadAttendance()
            HrSection.Payslip -> vm.loadPayslip()
            HrSection.Menu -> Unit
        }
    }
    val title = when (section) {
        HrSection.Menu -> R.string.hr_title
        HrSection.Permissions -> R.string.hr_permissions
        HrSection.NewPermission -> R.string.perm_new_title
        HrSection.Attendance -> R.string.hr_attendance
        HrSection.Payslip -> R.string.hr_payslip
    }
    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(title), back)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (section) {
                HrSection.Menu -> listOf(
                    Triple(R.string.hr_permissions, R.string.hr_permissions_desc, HrSection.Permissions),
                    Triple(R.string.hr_attendance, R.string.hr_attendance_desc, HrSection.Attendance),
                    Triple(R.string.hr_payslip, R.string.hr_payslip_desc, HrSection.Payslip),
                ).forEach { (label, desc, target) ->
                    JarCard(onClick = { section = target }) {
                        Text(stringResource(label), color = Jar.ink, fontWeight = FontWeight.Bold)
                        Text(stringResource(desc), color = Jar.muted, fontSize = 13.sp)
                    }
                }
                HrSection.Permissions -> Permissions(state, onNew = { section = HrSection.NewPermission })
                // The submit flag is cleared before leaving the form; otherwise the next visit to
                // the form would open on the success card.
                HrSection.NewPermission -> NewPermission(state, vm) { vm.clearPermissionSubmitFlag(); section = HrSection.Permissions }
                HrSection.Attendance -> Attendance(state, vm)
                HrSection.Payslip -> Payslip(state)
            }
        }
    }
}

@Composable
private fun Loading() = CircularProgressIndicator(color = Jar.olive, modifier = Modifier.padding(24.dp))

@Composable
private fun Permissions(state: HrState, onNew: () -> Unit) {
    // The cap card is drawn only once the view model has a cap.
    state.permissionsCap?.let { cap ->
        JarCard(background = Jar.sageSoft) {
            Text(stringResource(R.string.perm_cap_month, monthName(YearMonth.of(cap.year, cap.month))), color = Jar.sageText, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.perm_cap_usage, hours(cap.usedThisMonthHours), hours(cap.monthlyCapHours), hours(cap.remainingHours)), color = Jar.ink)
        }
    }
    PrimaryAction(stringResource(R.string.perm_new_button), fillWidth = true, onClick = onNew)
    val list = state.permissions
    // The spinner and the error text replace the list only when no list has been loaded yet, so a
    // reload or a later failure keeps showing the last list.
    when {
        state.permissionsLoading && list == null -> Loading()
        state.permissionsError != null && list == null -> Text(stringResource(R.string.perm_err_generic), color = Jar.danger)
        list.isNullOrEmpty() -> Text(stringResource(R.string.perm_list_empty), color = Jar.muted)
        else -> {
            Text(stringResource(R.string.perm_list_previous), color = Jar.ink, fontWeight = FontWeight.SemiBold)
            list.forEach { PermissionRow(it) }
        }
    }
}

@Composable
private fun PermissionRow(p: PermissionItem) {
    JarCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.date, color = Jar.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Any status outside the three listed, including a new one from the server, is shown
            // as pending.
            val (label, tone) = when (p.status) {
                "APPROVED" -> R.string.status_approved to Tone.Good
                "REJECTED" -> R.string.status_rejected to Tone.Danger
                "CANCELLED" -> R.string.status_cancelled to Tone.Neutral
                else -> R.string.status_pending to Tone.Warn
            }
            Pill(stringResource(label), tone)
        }
        // Hourly requests show their start and end times, and a missing time shows as empty text.
        val what = if (p.kind == "FULL_DAY") stringResource(R.string.perm_kind_full_day)
        else stringResource(R.string.perm_kind_hourly) + " · " + stringResource(R.string.perm_from_label) + " " + p.startTime.orEmpty() +
            " " + stringResource(R.string.perm_to_label) + " " + p.endTime.orEmpty()
        Text("$what · " + stringResource(R.string.perm_hour_unit, hours(p.hours)), color = Jar.muted, fontSize = 13.sp)
        p.reason?.let { Text(it, color = Jar.ink, fontSize = 13.sp) }
        p.rejectedReason?.let { Text(stringResource(R.string.perm_rejected_reason, it), color = Jar.dangerText, fontSize = 13.sp) }
    }
}

/** Hours between two "HH:mm" times; null unless the end is after the start. */
internal fun permissionHours(from: String, to: String): Double? {
    // Both times are trimmed and then parsed as ISO local times, so "09:00" parses but "9:00"
    // returns null.
    val a = runCatching { LocalTime.parse(from.trim()) }.getOrNull() ?: return null
    val b = runCatching { LocalTime.parse(to.trim()) }.getOrNull() ?: return null
    // Example: "09:00" to "10:30" is 90 minutes, giving 1.5. An end equal to or before the start
    // (including a range past midnight) gives zero or negative minutes and returns null. Seconds
    // are dropped by toMinutes.
    return Duration.between(a, b).toMinutes().takeIf { it > 0 }?.let { it / 60.0 }
}

/** Over the month's cap: the request's hours are more than what is left. */
internal fun overCap(hours: Double?, cap: PermissionCap?): Boolean = hours != null && cap != null && hours > cap.remainingHours

@Composable
private fun NewPermission(state: HrState, vm: HrViewModel, onDone: () -> Unit) {
    // The form fields are saveable, so typed values survive recreation. invalidTime is only
    // remembered and resets.
    var fullDay by rememberSaveable { mutableStateOf(false) }
    var date by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var from by rememberSaveable { mutableStateOf("") }
    var to by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf("") }
    var invalidTime by remember { mutableStateOf(false) }
    // After a successful submit, only the success card is shown; its OK button runs onDone.
    if (state.permissionSubmitOk) {
        JarCard(background = Jar.sageSoft) {
            Text(stringResource(R.string.perm_success_title), color = Jar.sageText, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.perm_success_body), color = Jar.ink)
            PrimaryAction(stringResource(R.string.action_ok), onClick = onDone)
        }
        return
    }
    Text(stringResource(R.string.perm_kind_label), color = Jar.ink, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(false to R.string.perm_kind_hourly, true to R.string.perm_kind_full_day).forEach { (value, label) ->
            Chip(stringResource(label), fullDay == value) { fullDay = value }
        }
    }
    OutlinedTextField(date, { date = it }, label = { Text(stringResource(R.string.perm_date_label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    val cap = state.permissionsCap
    // A full day counts as the cap's working hours per day, which is null until the cap loads.
    // Hourly requests are recomputed from the fields on every recomposition, so the preview and
    // the cap warning follow each keystroke.
    val hours = if (fullDay) cap?.workHoursPerDay else permissionHours(from, to)
    if (!fullDay) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing either time clears the local invalid-time message.
            OutlinedTextField(from, { from = it; invalidTime = false }, label = { Text(stringResource(R.string.perm_from_label)) }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(to, { to = it; invalidTime = false }, label = { Text(stringResource(R.string.perm_to_label)) }, singleLine = true, modifier = Modifier.weight(1f))
        }
        hours?.let { Text(stringResource(R.string.perm_hours_preview, hours(it)), color = Jar.muted) }
    } else {
        cap?.let { Text(stringResource(R.string.perm_full_day_preview, hours(it.workHoursPerDay)), color = Jar.muted) }
    }
    // overCap is true only when cap is non-null, so cap!! does not throw here.
    if (overCap(hours, cap)) Text(stringResource(R.string.perm_warn_over_cap, hours(cap!!.remainingHours)), color = Jar.warnText)
    OutlinedTextField(reason, { reason = it }, label = { Text(stringResource(R.string.perm_reason_label)) }, modifier = Modifier.fillMaxWidth())
    // The local time error takes precedence over any error the server returned for the last
    // submit.
    val error = when {
        invalidTime -> R.string.perm_err_invalid_time
        state.permissionSubmitError == null -> null
        else -> permissionError(state.permissionSubmitError)
    }
    error?.let { Text(stringResource(it), color = Jar.danger) }
    PrimaryAction(stringResource(R.string.perm_new_button), enabled = !state.permissionSubmitting, fillWidth = true) {
        // Only hourly requests need a valid positive time range. Full-day requests send null
        // times, a blank reason is sent as null, and the date is sent trimmed without a local
        // check.
        if (!fullDay && permissionHours(from, to) == null) {
            invalidTime = true
        } else {
            vm.submitPermission(
                if (fullDay) "FULL_DAY" else "HOURLY", date.trim(),
                from.trim().takeIf { !fullDay }, to.trim().takeIf { !fullDay }, reason.trim().ifEmpty { null },
            )
        }
    }
}

/**
 * A null code or any code not listed maps to the generic message.
 */
internal fun permissionError(code: String?): Int = when (code) {
    "monthly_cap_exceeded" -> R.string.perm_err_monthly_cap
    "invalid_time" -> R.string.perm_err_invalid_time
    "validation_failed" -> R.string.perm_err_validation
    "no_employee_profile" -> R.string.perm_err_no_employee
    else -> R.string.perm_err_generic
}

@Composable
private fun Attendance(state: HrState, vm: HrViewModel) {
    // Throws unless attendanceMonth is in year-month form such as "2000-01".
    val month = YearMonth.parse(state.attendanceMonth)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SecondaryAction(stringResource(R.string.att_prev), compact = true) { vm.shiftMonth(-1) }
        Text(monthName(month), color = Jar.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        // Next is enabled only for months before the current one, so navigation stops at the
        // current month. Previous has no lower limit.
        SecondaryAction(stringResource(R.string.att_next), enabled = month < YearMonth.now(), compact = true) { vm.shiftMonth(1) }
    }
    val history = state.attendance
    when {
        // As with permissions, a loaded history stays visible during a reload, and the spinner
        // appears only before the first result.
        state.attendanceLoading && history == null -> Loading()
        history == null -> Text(stringResource(R.string.att_empty), color = Jar.muted)
        else -> {
            val s = history.summary
            JarCard {
                Text(
                    listOf(
                        stringResource(R.string.att_summary_present, s.present), stringResource(R.string.att_summary_late, s.late),
                        stringResource(R.string.att_summary_absent, s.absent), stringResource(R.string.att_summary_leave, s.leave),
                    ).joinToString(" · "),
                    color = Jar.ink,
                )
                Text(stringResource(R.string.att_summary_total_late, s.totalLatenessMinutes), color = Jar.muted, fontSize = 13.sp)
            }
            // The summary card is drawn even when there are no days, followed by the empty text.
            if (history.days.isEmpty()) Text(stringResource(R.string.att_empty), color = Jar.muted)
            history.days.forEach { d ->
                JarCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(d.date, color = Jar.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text(stringResource(dayStatus(d.status)), color = Jar.muted, fontSize = 13.sp)
                    }
                    // Each day lists only the parts it has: check-in, check-out, and lateness when
                    // it is above zero minutes.
                    val times = listOfNotNull(
                        d.checkInAt?.let { stringResource(R.string.att_check_in_label, clock(it)) },
                        d.checkOutAt?.let { stringResource(R.string.att_check_out_label, clock(it)) },
                        d.latenessMinutes?.takeIf { it > 0 }?.let { stringResource(R.string.att_lateness_label, stringResource(R.string.att_minutes, it)) },
                    )
                    if (times.isNotEmpty()) Text(times.joinToString(" · "), color = Jar.muted, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Any status not listed, including an unexpected one, is shown as a holiday.
 */
private fun dayStatus(status: String): Int = when (status) {
    "PRESENT" -> R.string.status_present
    "LATE" -> R.string.status_late
    "ABSENT" -> R.string.status_absent
    "LEAVE" -> R.string.status_leave
    else -> R.string.status_holiday
}

@Composable
private fun Payslip(state: HrState) {
    val slip = state.payslip
    when {
        state.payslipLoading && slip == null -> Loading()
        slip == null -> Text(stringResource(R.string.payslip_empty), color = Jar.muted)
        else -> JarCard {
            // The header combines the employee name with the pay period's month and year.
            Text(slip.employeeName + " · " + monthName(YearMonth.of(slip.period.year, slip.period.month)), color = Jar.ink, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.payslip_base, money(slip.entry.baseSalary)), color = Jar.ink)
            // Deductions get a minus sign and every other kind gets a plus; a reason, when
            // present, is appended after a dot.
            slip.entry.adjustments.forEach { a ->
                Text("${a.category}: ${if (a.kind == "DEDUCTION") "−" else "+"}${money(a.amount)}" + (a.reason?.let { " · $it" } ?: ""), color = Jar.muted, fontSize = 13.sp)
            }
            Text(stringResource(R.string.payslip_net, money(slip.entry.totalAmount)), color = Jar.sageText, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Whole values drop the decimals (8.0 gives "8"). Others are rounded to one decimal with a dot
 * (1.5 gives "1.5", 1.75 gives "1.8").
 */
private fun hours(h: Double): String = if (h % 1.0 == 0.0) h.toInt().toString() else "%.1f".format(Locale.US, h)

/**
 * Uses comma grouping and two decimals in the US format: 12345.5 gives "12,345.50".
 */
private fun money(v: Double): String = "%,.2f".format(Locale.US, v)

/**
 * The month name is in the device locale's standalone form and is followed by the year.
 */
private fun monthName(m: YearMonth): String = "${m.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())} ${m.year}"

/**
 * Same 12-hour format in the device zone as elsewhere, but an unparseable timestamp is shown as
 * given instead of being dropped.
 */
private fun clock(iso: String): String = runCatching {
    DateTimeFormatter.ofPattern("h:mm a").format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
}.getOrDefault(iso)
