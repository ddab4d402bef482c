/*
 * Exercises the signed-in Home screen, Profile, the notifications inbox, the language switch and a
 * push message, checking both the screen and the calls the portal stub logged. setUp resets the
 * stub and signs in before each test, so unread counts, read flags and call logs start from the
 * seeded state. The push test skips the UI at first: it hands a RemoteMessage straight to the
 * messaging service, reads the posted notification through Robolectric's NotificationManager
 * shadow, then relaunches MainActivity with that notification's tap intent.
 */
package sa.braritra.portal.feature.home

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sa.braritra.portal.MainActivity
import sa.braritra.portal.Phone
import sa.braritra.portal.feature.notifications.JarPortalMessagingService
import sa.braritra.portal.stub.NotificationRow
import sa.braritra.portal.stub.notifications

/** J8, J9, J11, J12, J13: Home, Profile, the inbox, push messages and sign-out. */
@RunWith(RobolectricTestRunner::class)
class HomeProfileInboxTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
    }

    @Test fun homeShowsTodaysShiftAndTheViolationsThatNeedAnAnswer() {
        phone.waitFor("Late for the shift start").waitFor("Check in now")
        assertTrue(phone.sees("Sara"))
        assertTrue(phone.sees("Missed checkout"))
        assertTrue(phone.sees("Record") && phone.sees("New report"))
        phone.tap("Sign out").waitFor("Password")
    }

    @Test fun inboxMarksOneThenAllReadAndTheBadgeCountsDown() {
        // The badge starts at 2 unread; an exact-text match keeps other text that merely contains
        // a 2 from ending the wait.
        phone.until(10_000) { phone.seesExact("2") }
        phone.ui { compose.onNode(hasContentDescription("Notifications")).performClick() }
        phone.waitFor("New task").tap("This week's rota is out")
        // Opening a notification marks it read with a POST that may land after the tap, so the
        // stub's call log is polled for it.
        phone.until(10_000) { phone.portal.callsTo("POST", "notifications/n1/read").isNotEmpty() }
        phone.back()
        // With n1 read, the badge drops from 2 to 1.
        phone.until(10_000) { phone.seesExact("1") }
        phone.ui { compose.onNode(hasContentDescription("Notifications")).performClick() }
        // the inbox reloads as it opens; its reply comes back before the tap
        phone.settle().tap("Mark all read").waitFor("Everything is read")
        // Exactly one read-all request is sent, and afterwards every stored row for u1 has a read
        // time.
        assertEquals(1, phone.portal.callsTo("POST", "notifications/read-all").size)
        assertTrue(phone.portal.notifications("u1").all { it.readAt != null })
        phone.back().waitFor("Check in now")
        // The inbox was left, so its empty-state text must be gone from the screen.
        assertFalse(phone.sees("Everything is read"))
        // A row added to the stub after the inbox was read must appear when the inbox is opened
        // again, so reopening loads the list afresh.
        phone.ui { phone.portal.notifications("u1").add(NotificationRow("n9", "u1", "تغيير الجدول", "Rota changed", "Thursday moves.", Instant.now(), null, null)) }
        phone.ui { compose.onNode(hasContentDescription("Notifications")).performClick() }
        phone.waitFor("Rota changed")
    }

    @Test fun arabicFlipsTheLayoutAndTheDataNames() {
        phone.tap("Profile").tap("Change language").tap("العربية")
        // the Home tab's own title is Arabic now
        phone.tap("الرئيسية").waitFor("تأخر عن بداية الدوام")
        // After Arabic is chosen, the activity's configuration must be laid out right to left.
        phone.scenario!!.onActivity { assertEquals(View.LAYOUT_DIRECTION_RTL, it.resources.configuration.layoutDirection) }
        // The choice also reaches the portal: some auth/locale POST body must hold the quoted ar
        // value.
        phone.until(10_000) { phone.portal.callsTo("POST", "auth/locale").any { "\"ar\"" in it.body } }
    }

    @Test fun profileShowsRoleTilesAndOpensTheInbox() {
        phone.tap("Profile").waitFor("Barista")
        assertTrue(phone.sees("Floats") && phone.sees("Checklist reports") && phone.sees("Version 0.29.0 (56)"))
        phone.tap("Open the inbox").waitFor("Welcome to the staff portal.")
        phone.back().waitFor("Barista")
        // Back from the inbox returns to Profile rather than Home, so Home's check-in text must be
        // absent.
        assertFalse(phone.sees("Check in now"))
    }

    @Test fun pushWithOpenViolationsPostsANotificationWhoseTapRoutesThere() {
        val app = RuntimeEnvironment.getApplication()
        // The notification permission is granted up front so posting doesn't depend on the
        // permission's state.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(JarPortalMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "New violation"); putString("body", "Late arrival recorded"); putString("open", "violations")
        }))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() requires that exactly one notification was posted.
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("New violation", posted.extras.getString("android.title"))
        // The content intent's saved Intent carries the message's open value as an extra.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("violations", tap.getStringExtra("open"))
        // The first activity is closed so the tap intent, pointed at MainActivity, starts a fresh
        // one that must land on the violations screen.
        phone.scenario!!.close()
        phone.launch(tap.setClass(app, MainActivity::class.java)).waitFor("Acknowledge")
    }
}
