/*
 * Shows the check-in page. A location card compares the phone's fix with the branch geofence, a
 * status line says where now falls in today's shift window, and the shared AttendanceCard performs
 * check-in and check-out. The location is read again whenever the branch changes or peekTick is
 * bumped after permission is granted. A change in the check-in or check-out time is passed to
 * CheckoutAlarm, and shift alerts are re-armed when the pair moves from one settled value to
 * another. The helpers below turn a fix into a GeoPeek, pick the location and status texts, and
 * parse the shift times.
 */
package sa.braritra.portal.feature.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.alerts.CheckoutAlarm
import sa.braritra.portal.core.alerts.ShiftAlerts
import sa.braritra.portal.core.location.LocationResult
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.data.model.BranchGeo
import sa.braritra.portal.feature.attendance.AttendanceCard
import sa.braritra.portal.feature.attendance.AttendanceViewModel
import sa.braritra.portal.feature.shell.refreshShiftAlerts

/**
 * Overlay.CheckIn: where the phone stands against the branch fence, today's shift, and the
 * attendance card that checks in or out. The shift alerts are re-armed after each check-in or out.
 */
@Composable
fun CheckInScreen(vm: AttendanceViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val container = (context.applicationContext as JarPortalApp).container
    val scope = rememberCoroutineScope()
    val state by vm.state.collectAsState()
    // This counter exists only to re-run the location effect; incrementing it forces a new fix.
    var peekTick by remember { mutableIntStateOf(0) }
    var peek by remember { mutableStateOf<GeoPeek?>(null) }
    var noPermission by remember { mutableStateOf(false) }

    LaunchedEffect(state.branch, peekTick) {
        // A denial sets noPermission and leaves peek as it was; locationText checks noPermission
        // first.
        when (val fix = container.locationProvider.currentLocation()) {
            is LocationResult.Available -> peek = geoPeek(fix, state.branch)
            LocationResult.PermissionDenied -> noPermission = true
            // An unavailable fix is kept as a peek with every number null, so locationText can
            // tell it apart from still locating, which is a null peek.
            LocationResult.Unavailable -> peek = GeoPeek(null, null, null, mock = false, unavailable = true)
        }
    }
    val checkedIn = state.today?.checkInAt
    val checkedOut = state.today?.checkOutAt
    // The last settled check-in/out pair. It stays null until the first load ends, so the initial
    // values never count as a change.
    var seen by remember { mutableStateOf<Pair<String?, String?>?>(null) }
    LaunchedEffect(checkedIn, checkedOut) {
        // Runs on the first composition as well as on each change, with today's record id and
        // whether a checkout is recorded.
        CheckoutAlarm.stopIfCheckedOut(context, state.today?.id, checkedOut != null)
        // Alerts are refreshed only when a baseline exists and differs: seen (null, null) followed
        // by a check-in time triggers one refresh.
        if (seen != null && seen != (checkedIn to checkedOut)) refreshShiftAlerts(scope, context)
        // The baseline moves only once loading has finished.
        if (!state.loading) seen = checkedIn to checkedOut
    }

    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        // The title switches to the check-out wording as soon as a check-in time exists, and keeps
        // it after check-out.
        JarHeader(stringResource(if (checkedIn != null) R.string.checkin_title_out else R.string.checkin_title_in), onClose)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            JarCard {
                Text(stringResource(R.string.checkin_row_location), color = Jar.muted, fontSize = 12.sp)
                Text(locationText(peek, noPermission, state.branch), color = Jar.ink, fontWeight = FontWeight.SemiBold)
                peek?.accuracyM?.let {
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(stringResource(R.string.checkin_row_accuracy), color = Jar.muted, fontSize = 12.sp)
                        Text(stringResource(R.string.checkin_accuracy_value, it), color = Jar.ink, fontSize = 12.sp)
                    }
                }
                // The test is == true because peek may be null.
                if (peek?.mock == true) Text(stringResource(R.string.checkin_mock_detected), color = Jar.danger, fontSize = 13.sp)
            }
            // Before check-in there is no record yet: the window is the one the card shows.
            val times = ShiftTimes(
                state.today?.shiftStartAt?.let(::instant) ?: state.shift?.startTime?.let(::todayAt),
                state.today?.shiftEndAt?.let(::instant) ?: state.shift?.endTime?.let(::todayAt),
            )
            // The status line only knows whether checkout has happened; a check-in alone does not
            // change it.
            Text(shiftStatus(times, checkedOut != null), color = Jar.ink)
            AttendanceCard(
                state = state,
                onCheckIn = vm::checkIn,
                onCheckOut = vm::checkOut,
                onPermissionGranted = { vm.refresh(); noPermission = false; peekTick++ },
                onDismissError = vm::clearError,
            )
            // The way home appears only after checkout.
            if (checkedOut != null) SecondaryAction(stringResource(R.string.checkin_back_home), fillWidth = true, onClick = onClose)
        }
    }
}

/** Where [fix] stands against [branch]'s fence; inside is unknown without a branch position. */
internal fun geoPeek(fix: LocationResult.Available, branch: BranchGeo?): GeoPeek {
    val lat = branch?.lat
    val lng = branch?.lng
    // Distance in whole metres, or null when the branch lacks coordinates, in which case inside
    // stays null as well.
    val distance = if (lat != null && lng != null) ShiftAlerts.distanceM(fix.lat, fix.lng, lat, lng).roundToInt() else null
    // inside compares the rounded distance with the radius: with a 100 m radius, 100.4 m rounds to
    // 100 and counts as inside, while 100.5 m rounds to 101 and does not.
    return GeoPeek(
        distanceM = distance,
        accuracyM = fix.accuracy?.roundToInt(),
        inside = distance?.let { it <= branch!!.geofenceRadiusM },
        mock = fix.isMock,
    )
}

/**
 * Order matters: the permission state wins over a stale peek, then come locating, unavailable and
 * no branch position. A missing distance prints as 0.
 */
@Composable
private fun locationText(peek: GeoPeek?, noPermission: Boolean, branch: BranchGeo?): String = when {
    noPermission -> stringResource(R.string.checkin_loc_no_permission)
    peek == null -> stringResource(R.string.checkin_loc_locating)
    peek.unavailable -> stringResource(R.string.checkin_loc_unavailable)
    branch == null || peek.inside == null -> stringResource(R.string.checkin_loc_no_branch)
    peek.inside -> stringResource(R.string.checkin_loc_inside, branch.nameAr, peek.distanceM ?: 0)
    else -> stringResource(R.string.checkin_loc_outside, peek.distanceM ?: 0, branch.nameAr, branch.geofenceRadiusM)
}

@Composable
private fun shiftStatus(times: ShiftTimes, done: Boolean): String {
    // Read once per composition, so the text changes only when the screen recomposes, not by
    // itself as time passes.
    val now = Instant.now()
    return when {
        done -> stringResource(R.string.checkin_status_done)
        times.start == null -> stringResource(R.string.checkin_status_no_shift)
        // Example: with a start of 09:00 and now at 08:30, this gives the early text with the
        // start time. Between start and end it gives the in-shift text with the end time, and
        // after the end the missed text.
        now.isBefore(times.start) -> stringResource(R.string.checkin_status_early, clock(times.start))
        times.end == null -> stringResource(R.string.checkin_status_in_noend)
        now.isBefore(times.end) -> stringResource(R.string.checkin_status_in, clock(times.end))
        else -> stringResource(R.string.checkin_status_missed, clock(times.end))
    }
}

/**
 * Any text Instant.parse rejects becomes null, so ShiftTimes falls back to the shift's clock
 * times.
 */
private fun instant(iso: String): Instant? = runCatching { Instant.parse(iso) }.getOrNull()

/** A branch's "HH:mm" today, in Riyadh time. */
private fun todayAt(time: String): Instant? = runCatching {
    // Always Riyadh, whatever the device zone: "09:00" becomes 09:00 today in Riyadh, which is
    // 06:00 UTC. Text that LocalTime.parse rejects gives null.
    val zone = ZoneId.of("Asia/Riyadh")
    LocalDate.now(zone).atTime(LocalTime.parse(time)).atZone(zone).toInstant()
}.getOrNull()

/**
 * Formatted in the device's zone with a 12-hour pattern and the default locale's AM/PM text, so a
 * Riyadh time appears shifted on a phone set to another zone.
 */
private fun clock(t: Instant): String = DateTimeFormatter.ofPattern("h:mm a").format(t.atZone(ZoneId.systemDefault()))
