/*
 * Covers the attendance log, acknowledging and objecting to violations, and sending excuses, one
 * of them opened from a shift alert intent, plus direct checks of the excuse window and error
 * helpers. vio reads a violation by id from the stub's list for u1, so each assert sees the state
 * the UI just changed. setUp resets the stub and signs in before each test.
 */
package sa.braritra.portal.feature.violations

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sa.braritra.portal.MainActivity
import sa.braritra.portal.Phone
import sa.braritra.portal.R
import sa.braritra.portal.core.alerts.ShiftAlerts
import sa.braritra.portal.stub.violations

/** J18-J20: the attendance log, violations and excuses. */
@RunWith(RobolectricTestRunner::class)
class ViolationsExcuseTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone
    /**
     * single fails if the id is missing or appears twice.
     */
    private fun vio(id: String) = phone.portal.violations("u1").single { it.id == id }

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
    }

    @Test fun logShowsTheMonthAndFiltersItsIncidents() {
        phone.tap("Profile").tap("Attendance").waitFor("Attendance log")
        // The log opens on the current month, so it steps back one month when the seeded v1 falls
        // in an earlier month.
        if (YearMonth.from(vio("v1").date) != YearMonth.now()) phone.tap("Previous month")
        phone.waitFor("Late for the shift start")
        assertTrue(phone.sees("Present") && phone.sees("Incidents"))
        assertTrue(phone.sees("9:00 AM – 5:00 PM"))
        phone.tap("Incidents only").waitFor("Missed checkout")
        // The incidents filter hides ordinary days, so the shift time range disappears.
        assertFalse(phone.sees("9:00 AM – 5:00 PM"))
    }

    @Test fun acknowledgingAndObjectingAreRecorded() {
        phone.tap("Profile").tap("Violations").waitFor("Late for the shift start")
        phone.tap("Acknowledge").waitFor("Acknowledged")
        assertNotNull(vio("v1").acknowledgedAt)
        phone.tap("Object").type("What happened?", "The door was locked").tap("Send").waitFor("Your objection was sent")
        phone.waitFor("Your objection: The door was locked")
        assertEquals("The door was locked", vio("v1").reply)
    }

    @Test fun anExcuseInsideItsWindowNeedsAReasonForOtherAndIsSent() {
        phone.tap("Late for the shift start").waitFor("What happened?")
        // Something else with no details is refused before sending, so the status stays NOTIFIED.
        phone.tap("Something else").tap("Send the excuse").waitFor("Write what happened")
        assertEquals("NOTIFIED", vio("v1").status)
        phone.type("Details · required", "Bus broke down").tap("Send the excuse").waitFor("Excuse sent")
        assertEquals("EXCUSE_SUBMITTED", vio("v1").status)
        assertEquals("Bus broke down", vio("v1").excuseReason)
        phone.tap("OK").tap("Profile").tap("Violations").waitFor("Excuse sent")
    }

    @Test fun aMissedCheckoutExcuseFromTheAlertCarriesTheChosenTime() {
        // The shift end is v2's date at 17:00 in the system zone, written as an ISO instant string
        // for the intent extra.
        val endAt = vio("v2").date.atTime(17, 0).atZone(ZoneId.systemDefault()).toInstant().toString()
        // The signed-in activity is closed, and a new one is started with the alert's extras.
        phone.scenario!!.close()
        phone.launch(
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra(ShiftAlerts.EXTRA_OPEN, ShiftAlerts.OPEN_EXCUSE_CHECKOUT).putExtra(ShiftAlerts.EXTRA_SHIFT_END_AT, endAt),
        ).waitFor("I forgot to check out")
        // The form is prefilled with the shift end, 17:00.
        assertTrue(phone.sees("17:00"))
        phone.retype("When did you leave? (HH:mm)", "17:45").tap("I forgot to check out").tap("Send the excuse").waitFor("Excuse sent")
        // Read back in the system zone, the sent checkout keeps v2's date and the typed 17:45.
        val sent = java.time.Instant.parse(vio("v2").excuseCheckoutAt).atZone(ZoneId.systemDefault())
        assertEquals(vio("v2").date, sent.toLocalDate())
        assertEquals(LocalTime.of(17, 45), sent.toLocalTime())
    }

    @Test fun excuseWindowAndErrorCodes() {
        val open = sa.braritra.portal.data.model.ViolationDto(
            "v", "2026-01-01", "1", "t", occurrence = "o", penalty = "p", status = "NOTIFIED", canExcuse = true,
            excuseDeadline = "2026-01-03T00:00:00Z",
        )
        // One day before the deadline the window is open; it is closed once an excuse is
        // submitted, and closed two days later when the deadline has passed, with exactly
        // 86,400,000 ms, one day, left at the first moment.
        val at = java.time.Instant.parse("2026-01-02T00:00:00Z").toEpochMilli()
        assertTrue(isWindowOpen(open, at))
        assertFalse(isWindowOpen(open.copy(status = "EXCUSE_SUBMITTED"), at))
        assertFalse(isWindowOpen(open, at + 2 * 86_400_000L))
        assertEquals(86_400_000L, remainingMillis(open, at))
        assertEquals(R.string.excuse_err_closed, excuseError("window_closed"))
        assertEquals(R.string.excuse_err_reason, excuseError("reason_required"))
        // A date that can't be parsed gives null.
        assertNull(parseDate("bad"))
    }
}
