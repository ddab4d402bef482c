/*
 * Checks the incident gate that holds a signed-in user until an incident report is sent, and the
 * flow that creates a branch inspection from the Home card. setUp only resets the stub; each test
 * signs in itself because the gate test must raise the incident and set the location first. The
 * gate test keeps the incident object the stub returns and reads its fields after the UI has sent
 * the report.
 */
package sa.braritra.portal.feature.inspections

import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.inspections
import sa.braritra.portal.stub.raiseIncident

/** J26, J27: the incident gate and branch inspections. */
@RunWith(RobolectricTestRunner::class)
class IncidentInspectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
    }

    @Test fun theIncidentGateBlocksUntilAReasonIsSent() {
        // Raised before sign-in so the gate appears right after it; later asserts read this same
        // object, which the stub updates.
        val incident = phone.portal.raiseIncident("sara@jar.test")
        // The position is set before launch so Capture my location has a location to return.
        phone.placeAt(24.6941, 46.6851)
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Send the report")
        // the phone is turned while the camera is open: the photo still lands
        phone.tap("Take a photo").takePhoto(rotated = true).waitFor("Retake the photo")
        phone.tap("Forgot to check out").tap("Capture my location").waitFor("Location captured")
        // With an empty reason the form can't be sent
        assertTrue(phone.ui { compose.onAllNodesWithText("Send the report").filter(isEnabled()).fetchSemanticsNodes().isEmpty() })
        // Nothing has been sent yet, so the incident is still PENDING.
        assertEquals("PENDING", incident.status)
        phone.ui { compose.onNode(hasSetTextAction()).performTextInput("Left at 17:40, the app was down") }
        phone.tap("Send the report").waitFor("Leaderboard")
        assertEquals("SUBMITTED", incident.status)
        assertEquals("Left at 17:40, the app was down", incident.reason)
        // Choosing Forgot to check out is stored as category c1.
        assertEquals("c1", incident.categoryId)
        assertTrue(incident.photo != null)
    }

    @Test fun aNewInspectionFromTheHomeCardIsListedAndOpens() {
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
        phone.tap("New report").waitFor("New inspection report")
        phone.tap("Save the report").waitFor("Choose the branch")
        phone.tap("Olaya branch")
        // The three nodes reading 4 are clicked in turn, each scrolled into view first; with every
        // score at 4 the report averages 4.0.
        phone.ui { repeat(3) { compose.onAllNodesWithText("4")[it].performScrollTo().performClick() } }
        phone.tap("Add a note").tap("Omar Nasser").tap("Service")
        phone.type("What did you see?", "Greeted every guest")
        phone.tap("Save the report").waitFor("Inspection report").waitFor("Average 4.0")
        // The stub already held one inspection, so the new report makes two and is the last one.
        assertEquals(2, phone.portal.inspections().size)
        assertEquals("Greeted every guest", phone.portal.inspections().last().notes.single().note)
        assertTrue(phone.sees("Greeted every guest"))
        phone.back()
    }
}
