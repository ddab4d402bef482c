package sa.braritra.portal.feature.checkin

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sa.braritra.portal.Phone
import sa.braritra.portal.core.alerts.CheckoutAlarm
import sa.braritra.portal.core.alerts.CheckoutAlarmActivity
import sa.braritra.portal.core.alerts.CheckoutAlarmService
import sa.braritra.portal.core.alerts.ShiftAlerts
import sa.braritra.portal.feature.notifications.JarPortalMessagingService
import sa.braritra.portal.stub.AttendanceRecord
import sa.braritra.portal.stub.attendance
import sa.braritra.portal.stub.today

/** J14-J17: check-in and out, the shift alerts, the setup card and the checkout alarm. */
@RunWith(RobolectricTestRunner::class)
class CheckInAlertsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone
    /**
     * These are getters, so every access fetches the current application and its shadows.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Signs in as sara, whose attendance records the tests read under "u1".
     */
    private fun signIn() = phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")

    /** Fires the pending alarm whose intent has [action], as the AlarmManager would. */
    private fun fire(action: String) {
        // last picks the most recently scheduled alarm with that action, and throws if none was
        // armed.
        val alarm = alarms.scheduledAlarms.last { shadowOf(it.operation).savedIntent.action == action }
        // Sending the PendingIntent stands in for the alarm going off, and settle lets the
        // resulting work and any portal calls finish.
        alarm.operation!!.send()
        phone.settle()
    }

    @Test fun checkInInsideTheFenceThenCheckOut() {
        phone.placeAt(24.6941, 46.6851)
        signIn().tap("Check in now").waitFor("At فرع العليا")
        phone.tap("Check in").waitFor("Checked in at")
        assertNotNull(phone.portal.attendance("u1")[phone.portal.today()]!!.checkInAt)
        // Starts a ringing checkout alarm first, so the test can show that checking out clears it.
        CheckoutAlarm.start(app, "Check out now!", "Your shift ended", "att-u1-${phone.portal.today()}", 60)
        phone.tap("Check out").waitFor("Done for today")
        // The alarm's active state must go to null once the checkout is done.
        phone.until(10_000) { CheckoutAlarm.active.value == null }
        assertNotNull(phone.portal.attendance("u1")[phone.portal.today()]!!.checkOutAt)
        phone.tap("Back to Home").waitFor("Today's attendance is complete")
    }

    @Test fun checkInOutsideTheFenceIsRefusedWithItsDistance() {
        phone.placeAt(24.7040, 46.6850)
        signIn().tap("Check in now").tap("Check in")
        phone.waitFor("You are outside فرع العليا: 1112 m away, the limit is 150 m.")
        // The safe call is needed because a refused check-in may leave no record for today at all.
        assertNull(phone.portal.attendance("u1")[phone.portal.today()]?.checkInAt)
        phone.tap("Dismiss")
    }

    @Test fun shiftStartAlarmPostsTheCheckInReminderAndSnoozeReArmsIt() {
        phone.placeAt(24.6940, 46.6850)
        signIn().settle()
        fire(ShiftAlerts.ACTION_START)
        phone.until(10_000) { notifications.getNotification(ShiftAlerts.NOTIF_CHECKIN) != null }
        val reminder = notifications.getNotification(ShiftAlerts.NOTIF_CHECKIN)
        assertEquals("Time to check in", reminder.extras.getString("android.title"))
        // The number of alarms before the snooze, to compare against after the snooze re-arms.
        val before = alarms.scheduledAlarms.size
        reminder.actions.first { it.title == "In 5 minutes" }.actionIntent.send()
        phone.until(10_000) { notifications.getNotification(ShiftAlerts.NOTIF_CHECKIN) == null }
        assertTrue(alarms.scheduledAlarms.size >= before)
        val recheck = alarms.scheduledAlarms.last { shadowOf(it.operation).savedIntent.action == ShiftAlerts.ACTION_START }
        // The re-armed start alarm must lie more than four minutes ahead, which fits the
        // five-minute snooze with some slack for the test's own run time.
        assertTrue(recheck.triggerAtTime > System.currentTimeMillis() + 4 * 60_000)
    }

    @Test fun shiftEndWithoutCheckoutAlertsOnceTheUserHasLeft() {
        signIn().settle()
        // Seeds a check-in with no check-out for today, so that the end-of-shift alarm finds the
        // shift left open.
        phone.portal.attendance("u1")[phone.portal.today()] = AttendanceRecord(phone.portal.today(), checkInAt = Instant.now())
        // This point lies further north than the check-in tests' points, so the user counts as
        // having left.
        phone.placeAt(24.7200, 46.6850)
        fire(ShiftAlerts.ACTION_END)
        phone.until(10_000) { notifications.getNotification(ShiftAlerts.NOTIF_CHECKOUT) != null }
        val alert = notifications.getNotification(ShiftAlerts.NOTIF_CHECKOUT)
        assertEquals("You didn't check out", alert.extras.getString("android.title"))
        // The intent saved inside the action's PendingIntent carries the extra that opens the
        // excuse for the missing checkout.
        val cant = shadowOf(alert.actions.single { it.title == "I can't check out" }.actionIntent).savedIntent
        assertEquals(ShiftAlerts.OPEN_EXCUSE_CHECKOUT, cant.getStringExtra(ShiftAlerts.EXTRA_OPEN))
    }

    @Test fun bootReArmsTheShiftAlarms() {
        signIn().settle()
        val armed = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }.toSet()
        assertTrue(ShiftAlerts.ACTION_END in armed || ShiftAlerts.ACTION_START in armed)
        // Cancels every armed alarm, so any alarm present after the boot broadcast must have been
        // re-armed.
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        phone.until(10_000) { alarms.scheduledAlarms.isNotEmpty() }
        // The boot path must arm the same set of actions that signing in did.
        assertEquals(armed, alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }.toSet())
    }

    @Test fun checkoutAlarmPushRingsTheServiceAndTheFullScreenStopEndsIt() {
        // Builds the push as the messaging library would deliver it, from a data bundle whose
        // values are all strings, seconds included.
        Robolectric.setupService(JarPortalMessagingService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("kind", CheckoutAlarm.KIND_FINAL); putString("title", "Check out now!"); putString("body", "Your shift ended")
            putString("attendanceId", "att-1"); putString("seconds", "60")
        }))
        // The push only requests the service start; the test then builds and runs the service
        // itself with that intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(CheckoutAlarm.ACTION_START, start.action)
        // Running the service marks the active alarm as held by the service.
        Robolectric.buildService(CheckoutAlarmService::class.java, start).create().startCommand(0, 1)
        assertEquals(true, CheckoutAlarm.active.value?.inService)
        // use closes the activity scenario when the block ends.
        ActivityScenario.launch<CheckoutAlarmActivity>(Intent(app, CheckoutAlarmActivity::class.java)).use {
            phone.waitFor("Check out now!").tap("Stop the alarm")
            assertNull(CheckoutAlarm.active.value)
            // Stopping from the full-screen activity sends a stop command to the service.
            assertEquals(CheckoutAlarm.ACTION_STOP, shadowOf(app).nextStartedService.action)
        }
    }

    @Test fun setupCardRequestsEachMissingGrant() {
        signIn().tap("Set up shift alerts").waitFor("Alarms on time")
        val asked = mutableSetOf<String>()
        val opened = mutableSetOf<String?>()
        // The number of Allow buttons is counted once, and each is then clicked by its index.
        repeat(phone.ui { compose.onAllNodesWithText("Allow").fetchSemanticsNodes().size }) { i ->
            phone.ui { compose.onAllNodesWithText("Allow")[i].performScrollTo().performClick() }
            phone.scenario!!.onActivity { a -> shadowOf(a).lastRequestedPermission?.requestedPermissions?.let { asked += it } }
            // Drains every activity the click started, collecting their actions until none are
            // left.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { opened += it.action }
        }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked)
        assertTrue(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM in opened)
    }

    @Test fun ringTimeIsClampedAndTheFenceCountsDistance() {
        // null falls back to 120 seconds, 900 is clamped down to 170, and 1 is raised to 5.
        assertEquals(120, CheckoutAlarm.seconds(null))
        assertEquals(170, CheckoutAlarm.seconds("900"))
        assertEquals(5, CheckoutAlarm.seconds("1"))
        val branch = sa.braritra.portal.data.model.BranchGeo("b1", "فرع", 24.694, 46.685, 150)
        // 0.0005° of latitude is about 56 m, inside the 150 m fence.
        val near = geoPeek(sa.braritra.portal.core.location.LocationResult.Available(24.6945, 46.685, 5.0, false), branch)
        // 0.006° is about 667 m, outside the fence, and the mock flag must carry through to the
        // result.
        val far = geoPeek(sa.braritra.portal.core.location.LocationResult.Available(24.7000, 46.685, 5.0, true), branch)
        assertEquals(true, near.inside)
        assertEquals(false, far.inside)
        assertTrue(far.mock && far.distanceM!! > 600)
    }
}
