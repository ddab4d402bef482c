/*
 * Covers HR requests: permission requests measured against the monthly cap, the attendance month
 * switcher, the payslip and the Shift tab, plus direct checks of the permission helpers. setUp
 * signs in and opens the HR requests overlay, so each UI test starts where Payslip is shown.
 * requestHours fills the permission form that the two permission tests share.
 */
package sa.braritra.portal.feature.hr

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.braritra.portal.Phone
import sa.braritra.portal.R
import sa.braritra.portal.data.model.PermissionCap
import sa.braritra.portal.stub.permissionRequests

/** J21, J22: the HR overlay and the Shift tab. */
@RunWith(RobolectricTestRunner::class)
class HrShiftTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
        phone.tap("HR requests").waitFor("Payslip")
    }

    private fun requestHours(from: String, to: String) {
        phone.tap("Permissions").tap("Request a permission").waitFor("New permission")
        phone.type("From", from).type("To", to).type("Reason", "Bank")
    }

    @Test fun aPermissionWithinTheCapIsListedAsPending() {
        requestHours("09:00", "11:00")
        // Two hours, 09:00 to 11:00, are within the cap, so the request is stored as PENDING and
        // is listed with its reason.
        phone.waitFor("2 h will be counted").tap("Request a permission").waitFor("Request sent")
        assertEquals("PENDING", phone.portal.permissionRequests("u1").last().status)
        phone.tap("OK").waitFor("Pending")
        assertTrue(phone.sees("Bank"))
    }

    @Test fun aPermissionOverTheCapIsWarnedAndRefused() {
        requestHours("08:00", "17:00")
        phone.waitFor("left this month").tap("Request a permission").waitFor("This goes over your monthly permission hours")
        // Nine hours, 08:00 to 17:00, go over the cap; the request is refused and the stub still
        // holds a single request.
        assertEquals(1, phone.portal.permissionRequests("u1").size)
    }

    @Test fun attendanceMonthSwitchesBackAndForth() {
        val now = YearMonth.now()
        // Builds the heading the screen shows: the full month name in the default locale followed
        // by the year.
        fun label(m: YearMonth) = "${m.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())} ${m.year}"
        phone.tap("Attendance history").waitFor(label(now)).tap("Previous").waitFor(label(now.minusMonths(1)))
        phone.tap("Next").waitFor(label(now))
        // Each month shown fetches attendance/history: the current month, the previous one and the
        // return give at least three calls.
        val months = phone.portal.callsTo("GET", "attendance/history").size
        assertTrue(months >= 3)
    }

    @Test fun payslipShowsItsNet() {
        phone.tap("Payslip").waitFor("Net pay: 6,330.00 SAR")
        assertTrue(phone.sees("Base salary: 6,000.00 SAR"))
    }

    @Test fun shiftTabShowsTheSeedWeekWithItsHours() {
        phone.back().tap("Shift").waitFor("8 hours")
        assertTrue(phone.sees("Today") && phone.sees("Olaya branch") && phone.sees("09:00 – 17:00"))
    }

    @Test fun permissionRules() {
        // 11:30 minus 09:00 is 2.5 hours; an end before the start, or a time not written as HH:mm,
        // gives null.
        assertEquals(2.5, permissionHours("09:00", "11:30")!!, 0.0)
        assertNull(permissionHours("11:00", "10:00"))
        assertNull(permissionHours("9", "10:00"))
        val cap = PermissionCap(8.0, 6.0, 2.0, 2026, 12, 8.0)
        // With this cap, 3 hours count as over it and 2 hours do not.
        assertTrue(overCap(3.0, cap))
        assertFalse(overCap(2.0, cap))
        // A known error code maps to its own string; an unknown one such as http_500 falls back to
        // the generic message.
        assertEquals(R.string.perm_err_monthly_cap, permissionError("monthly_cap_exceeded"))
        assertEquals(R.string.perm_err_generic, permissionError("http_500"))
    }
}
