package sa.braritra.portal.feature.cash

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.cashShifts

/** J30: the cash shift, reached from its reminder after check-in, then from its Profile tile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class CashTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
    }

    @Test fun afterCheckInTheReminderOpensTheShiftWhichRunsAndCloses() {
        phone.placeAt(24.6941, 46.6851)
        phone.launch().signIn("sara@jar.test", "sara-pass-1").tap("Check in now").tap("Check in").waitFor("Checked in at")
        phone.back().tap("Open the shift").waitFor("No open cash shift").tap("Open a shift")
        // The opening float of 200 becomes the base of the drawer total expected at closing.
        phone.type("Cash in the drawer (SAR)", "200").tap("Open the shift").waitFor("Opening float: 200.00 SAR")
        // the reminder hides once a shift exists: the Profile tile leads back to it
        phone.back().tap("Profile").tap("Cash shift").waitFor("Opening float: 200.00 SAR")
        // The expense photo comes from takePhoto, which writes a file at the URI the app asked the
        // camera for and then dispatches RESULT_OK.
        phone.tap("Add an expense").tap("Milk").type("Amount (SAR)", "30").tap("Take a photo").takePhoto().tap("Save the expense")
        phone.waitFor("Milk · 30.00").tap("Delete").waitFor("No expenses yet")
        // the phone is turned while the camera is open: the expense form and its photo come back
        phone.tap("Add an expense").tap("Take a photo").takePhoto(rotated = true).waitFor("Retake the photo")
        // Only this Ice expense of 20 remains, because the Milk expense was deleted above.
        phone.tap("Ice").type("Amount (SAR)", "20").tap("Save the expense").waitFor("Ice · 20.00")
        phone.tap("Close the shift").waitFor("Close the cash shift")
        // The expected figure traces as 200 float + 500 cash − 20 ice = 680. Counting 680 is what
        // later gives a difference of 0.00.
        phone.type("Cash", "500").type("Cash counted in the drawer", "680").waitFor("Expected in the drawer: 680.00")
        phone.tap("Take a photo").takePhoto().tap("Close the shift").waitFor("Shift closed")
        // single() also asserts that exactly one shift was created.
        val shift = phone.portal.cashShifts().single()
        assertEquals("CLOSED", shift.status)
        assertEquals(500.0, shift.revenues["CASH"]!!, 0.0)
        assertEquals(listOf("ICE"), shift.expenses.map { it.category })
        phone.waitFor("Difference: 0.00 SAR")
    }

    @Test fun reconciliationRules() {
        // Blank entries such as VISA are dropped, values are trimmed and parsed as doubles, and
        // the map's insertion order is kept in the JSON.
        assertEquals("{\"CASH\":500.0,\"MADA\":12.5}", amountsJson(linkedMapOf("CASH" to "500", "MADA" to " 12.5 ", "VISA" to "")))
        assertEquals(sa.braritra.portal.R.string.cash_err_notes_variance, cashError("notes_required_for_variance"))
    }
}
