/*
 * Drives the app through an empty Compose rule under Robolectric to record a hala receipt with two
 * lines, then checks what the portal stub stored and what the receipts log shows. setUp resets the
 * stub and signs in until Leaderboard appears, so the stub holds only the receipt this test saves.
 */
package sa.braritra.portal.feature.hala

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.halaReceipts

/** J31, J32: receiving hala and the receipts log. */
@RunWith(RobolectricTestRunner::class)
class HalaTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
    }

    @Test fun aReceiptWithTwoLinesIsSentThenListedAndOpened() {
        // the phone is turned while the camera is open: the form and its photo come back
        phone.tap("Profile").tap("Receive hala").tap("Take the photo").takePhoto(rotated = true).waitFor("Retake")
        phone.tap("Choose the type").tap("Fresh milk").type("Quantity", "12")
        phone.tap("+").tap("Choose the type").tap("Ice")
        // After "+" adds a second line there are two editable Quantity fields, so index 1 picks
        // the new line's field and gives it 3.
        phone.ui { compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText("Quantity"))[1].performTextInput("3") }
        phone.tap("Save the receipt").waitFor("Receipt saved")
        // single() fails unless exactly one receipt was stored, which the reset in setUp makes
        // possible.
        val saved = phone.portal.halaReceipts().single()
        // Lines pair a type id with its quantity: the first line chosen, Fresh milk, is expected
        // as h1 with 12, and Ice as h2 with 3.
        assertEquals(listOf("h1" to 12.0, "h2" to 3.0), saved.lines)
        phone.tap("Done").tap("Hala receipts").waitFor("2 items").tap("2 items").waitFor("Fresh milk")
        phone.waitFor("12 L")
    }
}
