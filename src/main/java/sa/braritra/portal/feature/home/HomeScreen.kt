/*
 * Shows the Home tab and reloads its data each time the screen resumes. A lifecycle observer
 * increments a reload counter, and that counter restarts one effect. The effect refreshes the
 * shared inbox, then fetches the shift week and the violations together. The rest of the UI is
 * built from those two values and from the shared attendance state: the greeting, a hero line
 * about today's shift, the check-in and cash cards, the open violations and the cards gated by
 * permissions. Navigation happens through onOverlay. The cash shift is the one exception: it
 * replaces this content in place.
 */
package sa.braritra.portal.feature.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.alerts.AlertsSetupCard
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.core.ui.pick
import sa.braritra.portal.data.model.ShiftDayDto
import sa.braritra.portal.data.model.ShiftWeekResponse
import sa.braritra.portal.data.model.UserPermissions
import sa.braritra.portal.data.model.ViolationDto
import sa.braritra.portal.feature.cash.CashScreen
import sa.braritra.portal.feature.cash.CashShiftReminder
import sa.braritra.portal.feature.shell.LocalAttendance
import sa.braritra.portal.feature.shell.LocalInbox
import sa.braritra.portal.feature.shell.Overlay
import sa.braritra.portal.feature.violations.VioStatus

/**
 * The Home tab: greeting and notifications bell, today's shift, the check-in card, the alerts
 * setup, violations that need an answer, and the cards the user's permissions allow. It reloads
 * whenever the app comes back to the foreground.
 */
@Composable
fun HomeScreen(
    userName: String,
    permissions: UserPermissions,
    unreadNotifications: Int,
    onOverlay: (Overlay) -> Unit,
    onSignOut: () -> Unit,
) {
    // The application object must be a JarPortalApp for this cast to succeed; the container
    // supplies the repositories used below.
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    // Key of the LaunchedEffect below: each increment cancels any load still running and starts a
    // new one.
    var reload by remember { mutableIntStateOf(0) }
    // Null means no load has finished yet, and heroText shows the loading text for it. A failed
    // load is kept as a failed Result, so today comes out null and the hero line reads as "no
    // shift".
    var week by remember { mutableStateOf<Result<ShiftWeekResponse>?>(null) }
    // Replaced only when a fetch succeeds, so a failed refresh keeps the list from the previous
    // load on screen.
    var violations by remember { mutableStateOf<List<ViolationDto>>(emptyList()) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer moves to a new owner if one is provided. It is removed
    // on dispose so it does not outlive this screen.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) reload++ }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    val inbox = LocalInbox.current
    // The effect runs on first composition and again for every change of reload; the inbox is
    // refreshed before the shift and violation fetches start.
    LaunchedEffect(reload) {
        inbox.refresh()
        // Loads the shift week and the violations in parallel; each failure stays inside its own Result.
        val (w, v) = coroutineScope {
            val weekDef = async { container.hrV2Repository.shiftWeek() }
            val violationsDef = async { container.hrV2Repository.violations() }
            weekDef.await() to violationsDef.await()
        }
        // The week is stored even when the fetch failed, so the hero leaves the loading state
        // either way.
        week = w
        v.onSuccess { violations = it }
    }
    // Compares the day's date string with the device's current date in ISO form (year-month-day).
    // If no day matches, or the week failed, today is null.
    val today = week?.getOrNull()?.days?.firstOrNull { it.date == LocalDate.now().toString() }
    val attendanceVm = LocalAttendance.current
    // Attendance comes from the shared view model provided by the shell, not from this screen's
    // own loads.
    val attendance by attendanceVm.state.collectAsState()
    // The cash shift opens from its reminder, in the Home tab's place.
    var cashOpen by rememberSaveable { mutableStateOf(false) }
    // While the flag is set, this function returns before drawing the Home content. Both system
    // back and CashScreen's close callback clear the flag. rememberSaveable keeps the cash screen
    // open across configuration changes.
    if (cashOpen) {
        BackHandler { cashOpen = false }
        CashScreen { cashOpen = false }
        return
    }

    Column(
        Modifier.fillMaxSize().background(Jar.ground).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The morning text is used before noon in local time, so 11:59 gives morning and 12:00
            // gives evening. Only the first word of the name is passed, so "A B" greets "A".
            val greeting = if (LocalTime.now().hour < 12) R.string.home_greeting_morning else R.string.home_greeting_evening
            Text(stringResource(greeting, userName.substringBefore(' ')), color = Jar.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { onOverlay(Overlay.Notifications) }) {
                // The badge appears only for a positive count and shows the raw number.
                BadgedBox(badge = { if (unreadNotifications > 0) Badge { Text(unreadNotifications.toString()) } }) {
                    Icon(Icons.Filled.Notifications, contentDescription = stringResource(R.string.home_notifications_cd), tint = Jar.olive)
                }
            }
        }
        JarCard(background = Jar.olive) {
            Text(heroText(week, today), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // The check-in card appears only on a day whose kind is "shift"; off, leave and flexible
        // days get only the hero text.
        if (today?.kind == "shift") CheckInCard(today) { onOverlay(Overlay.CheckIn) }
        CashShiftReminder(
            checkedIn = attendance.today?.let { it.checkInAt != null && it.checkOutAt == null } == true,
            justCheckedIn = attendance.justCheckedIn,
            onConsumeJustCheckedIn = attendanceVm::consumeJustCheckedIn,
            onOpenShift = { cashOpen = true },
        )
        AlertsSetupCard()
        // && binds tighter than ||, so a violation is open when it can be excused, or when it is
        // unacknowledged and its status is NOTIFIED.
        val open = violations.filter { it.canExcuse || it.acknowledgedAt == null && it.status == VioStatus.NOTIFIED }
        if (open.isNotEmpty()) {
            JarCard {
                Text(stringResource(R.string.home_needs_action), color = Jar.ink, fontWeight = FontWeight.Bold)
                // At most three rows are shown. With 5 open violations the card lists 3 and then a
                // plural line for the remaining 2.
                open.take(3).forEach { v ->
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = v.canExcuse) { onOverlay(Overlay.Excuse(v.id)) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(pick(v.title, v.titleEn), color = Jar.ink)
                            if (v.canExcuse) Text(stringResource(R.string.home_v_excuse_hint), color = Jar.muted, fontSize = 12.sp)
                        }
                        Pill(v.date, Tone.Warn)
                    }
                }
                if (open.size > 3) Text(pluralStringResource(R.plurals.home_v_more, open.size - 3, open.size - 3), color = Jar.muted, fontSize = 12.sp)
            }
        }
        // Each action card is shown only when the matching permission flag is true.
        if (permissions.canRecordPurchases) {
            ActionCard(R.string.home_purchases_title, R.string.home_purchases_hint) {
                PrimaryAction(stringResource(R.string.home_purchase_record)) { onOverlay(Overlay.Purchase) }
                SecondaryAction(stringResource(R.string.home_purchase_mine)) { onOverlay(Overlay.MyPurchases) }
            }
        }
        if (permissions.canInspectBranches) {
            ActionCard(R.string.home_inspections_title, R.string.home_inspections_hint) {
                PrimaryAction(stringResource(R.string.home_inspection_new)) { onOverlay(Overlay.Inspections(true)) }
                SecondaryAction(stringResource(R.string.home_inspection_list)) { onOverlay(Overlay.Inspections(false)) }
            }
        }
        SecondaryAction(stringResource(R.string.home_hr_button), fillWidth = true) { onOverlay(Overlay.Hr) }
        SecondaryAction(stringResource(R.string.home_signout), fillWidth = true, onClick = onSignOut)
    }
}

@Composable
private fun heroText(week: Result<ShiftWeekResponse>?, today: ShiftDayDto?): String = when {
    week == null -> stringResource(R.string.home_hero_loading)
    today == null -> stringResource(R.string.home_hero_no_shift)
    today.kind == "off" -> stringResource(R.string.home_hero_off)
    today.kind == "leave" -> stringResource(R.string.home_hero_leave)
    today.kind == "flexible" -> stringResource(R.string.home_hero_flexible)
    today.checkedOut -> stringResource(R.string.home_hero_done)
    isFuture(today.startAt) -> {
        val branch = pick(today.branch, today.branchEn)
        // A blank branch name selects the variant of the text that leaves the branch out.
        if (branch.isNotBlank()) stringResource(R.string.home_hero_starts, clock(today.startAt), branch)
        else stringResource(R.string.home_hero_starts_nobranch, clock(today.startAt))
    }
    isFuture(today.endAt) -> stringResource(R.string.home_hero_on_shift, clock(today.endAt))
    else -> stringResource(R.string.home_pill_shift_over)
}

@Composable
private fun CheckInCard(day: ShiftDayDto, onOpen: () -> Unit) {
    // A checked-out card has no click handler and shows only the done title. Otherwise both the
    // card and its button open the check-in overlay.
    JarCard(onClick = if (day.checkedOut) null else onOpen) {
        when {
            day.checkedOut -> Text(stringResource(R.string.home_card_done_title), color = Jar.sageText, fontWeight = FontWeight.Bold)
            day.checkedIn -> {
                Text(stringResource(R.string.home_card_checkout_title), color = Jar.ink, fontWeight = FontWeight.Bold)
                PrimaryAction(stringResource(R.string.home_checkout_now), onClick = onOpen)
            }
            else -> {
                Text(stringResource(R.string.home_card_checkin_title), color = Jar.ink, fontWeight = FontWeight.Bold)
                PrimaryAction(stringResource(R.string.home_checkin_now), onClick = onOpen)
            }
        }
    }
}

@Composable
private fun ActionCard(title: Int, hint: Int, actions: @Composable () -> Unit) {
    JarCard {
        Text(stringResource(title), color = Jar.ink, fontWeight = FontWeight.Bold)
        Text(stringResource(hint), color = Jar.muted, fontSize = 13.sp)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
    }
}

/**
 * Returns false for a null timestamp or one that Instant.parse rejects (it needs an ISO instant
 * with an offset such as Z), so a bad timestamp is treated as past.
 */
private fun isFuture(iso: String?) = iso != null && runCatching { Instant.parse(iso).isAfter(Instant.now()) }.getOrDefault(false)

/**
 * Formats the time in the device's time zone on a 12-hour clock; an instant at 14:05 UTC shows as
 * "2:05 PM" on a device set to UTC. Null or unparseable input throws inside runCatching and yields
 * an empty string.
 */
private fun clock(iso: String?): String = runCatching {
    DateTimeFormatter.ofPattern("h:mm a").format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
}.getOrDefault("")
