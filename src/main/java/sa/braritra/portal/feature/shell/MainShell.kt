package sa.braritra.portal.feature.shell

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.MainActivity
import sa.braritra.portal.core.alerts.ShiftAlerts
import sa.braritra.portal.data.model.AppReleaseInfo
import sa.braritra.portal.data.model.UserPermissions
import sa.braritra.portal.feature.attendance.AttendanceViewModel
import sa.braritra.portal.feature.checkin.CheckInScreen
import sa.braritra.portal.feature.checklist.ChecklistBlocker
import sa.braritra.portal.feature.checklist.ChecklistReportsScreen
import sa.braritra.portal.feature.floats.FloatsScreen
import sa.braritra.portal.feature.hr.HrScreen
import sa.braritra.portal.feature.incident.IncidentBlocker
import sa.braritra.portal.feature.inspections.InspectionsScreen
import sa.braritra.portal.feature.notifications.NotificationsViewModel
import sa.braritra.portal.feature.purchases.MyPurchasesScreen
import sa.braritra.portal.feature.purchases.PurchaseEntryScreen
import sa.braritra.portal.feature.violations.AttendanceLogScreen
import sa.braritra.portal.feature.violations.ExcuseScreen
import sa.braritra.portal.feature.violations.ViolationsScreen
import sa.braritra.portal.feature.work.TaskWorkRoute
import sa.braritra.portal.feature.work.TaskWorkScreen

/**
 * The signed-in app: the tabs, or the open overlay in their place. Back closes the overlay; the
 * shift alerts are armed when the shell opens; a notification's `open` target opens its overlay.
 */
@Composable
fun MainShell(
    userName: String,
    permissions: UserPermissions,
    availableUpdate: AppReleaseInfo?,
    onSignOut: () -> Unit,
    onDismissUpdate: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val overlay = remember { mutableStateOf<Overlay?>(null) }
    // Held here, not in ShellTabs, so the chosen tab outlives an overlay shown in its place.
    val tab = rememberSaveable { mutableStateOf(Tab.Home) }
    val container = (context.applicationContext as JarPortalApp).container
    val inbox = remember(userName) { NotificationsViewModel(container.notificationsRepository) }
    val attendance = remember(userName) { AttendanceViewModel(container.attendanceRepository) }
    LaunchedEffect(Unit) { refreshShiftAlerts(scope, context) }
    val pending by MainActivity.pendingOpen.collectAsState()
    var excuseShiftEnd by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(pending) {
        val target = pending ?: return@LaunchedEffect
        MainActivity.pendingOpen.value = null
        if (target.open == ShiftAlerts.OPEN_EXCUSE_CHECKOUT) {
            // The alert names a shift, not a violation: open that shift's missed-checkout
            // violation once it exists, else the violations list. The shell's scope carries the
            // lookup, since clearing the pending target restarts this effect.
            scope.launch {
                val day = target.shiftEndAt?.let { runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()).toLocalDate().toString() }.getOrNull() }
                val missed = container.hrV2Repository.violations().getOrNull()?.firstOrNull { it.isMissedCheckout && it.canExcuse && (day == null || it.date == day) }
                excuseShiftEnd = target.shiftEndAt
                overlay.value = missed?.let { Overlay.Excuse(it.id) } ?: Overlay.Violations
            }
        } else {
            overlayFor(target)?.let { overlay.value = it }
        }
    }
    val close = { overlay.value = null }
    // onSignOut runs first; the alert refresh is launched afterwards and does not block it.
    val signOut: () -> Unit = remember(onSignOut, scope, context) {
        {
            onSignOut()
            refreshShiftAlerts(scope, context)
        }
    }
    BackHandler(enabled = overlay.value != null, onBack = close)
    CompositionLocalProvider(LocalInbox provides inbox, LocalAttendance provides attendance) {
        ChecklistBlocker {
            IncidentBlocker {
                when (val o = overlay.value) {
                    // Shell tabs; signing out also refreshes the shift alerts in the background.
                    null -> ShellTabs(userName, permissions, availableUpdate, onDismissUpdate, signOut, { overlay.value = it }, tab)
                    Overlay.Notifications -> NotificationsScreen(inbox, close) { overlay.value = Overlay.Task(it) }
                    Overlay.CheckIn -> CheckInScreen(attendance, close)
                    Overlay.AttendanceLog -> AttendanceLogScreen(close) { overlay.value = Overlay.Excuse(it) }
                    Overlay.Violations -> ViolationsScreen(close) { overlay.value = Overlay.Excuse(it) }
                    Overlay.Hr -> HrScreen(close)
                    Overlay.ChecklistReports -> ChecklistReportsScreen(close)
                    Overlay.Purchase -> PurchaseEntryScreen(close)
                    Overlay.MyPurchases -> MyPurchasesScreen(close)
                    Overlay.Floats -> FloatsScreen(close)
                    is Overlay.Inspections -> InspectionsScreen(o.startWithNew, close)
                    is Overlay.Excuse -> ExcuseScreen(o.id, excuseShiftEnd, close)
                    is Overlay.Task -> TaskWorkScreen(o.id, close)
                }
            }
        }
    }
}

/** Today's attendance, which MainShell owns for the check-in overlay and Home's cash reminder. */
internal val LocalAttendance = staticCompositionLocalOf<AttendanceViewModel> { error("no attendance outside MainShell") }

/** The overlay for a notification's `open` value; null for one this version doesn't know. */
private fun overlayFor(target: MainActivity.OpenTarget): Overlay? = when (target.open) {
    ShiftAlerts.OPEN_CHECKIN -> Overlay.CheckIn
    "violations" -> Overlay.Violations
    else -> TaskWorkRoute.fromOpen(target.open)?.let { Overlay.Task(it) }
}
