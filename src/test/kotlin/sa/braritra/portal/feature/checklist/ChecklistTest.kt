package sa.braritra.portal.feature.checklist

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.checklistAlerts
import sa.braritra.portal.stub.checklists
import sa.braritra.portal.stub.issueChecklist

/** J23-J25: the checklist gate, the reports and the alerts. */
@RunWith(RobolectricTestRunner::class)
class ChecklistTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
    }

    private fun signIn() = phone.launch().signIn("sara@jar.test", "sara-pass-1")

    @Test fun thePendingChecklistGatesTheAppUntilItIsSubmitted() {
        // Issued before signing in, so the gate is already there once sign-in completes.
        val row = phone.portal.issueChecklist("sara@jar.test")
        signIn().waitFor("Fill in this checklist to go on using the app")
        // After a back press Submit is still reachable. Submitting with nothing filled in shows
        // the required-items error and leaves the row PENDING.
        phone.back().tap("Submit").waitFor("Fill in every required item")
        assertEquals("PENDING", row.status)
        phone.ui {
            // key by key, as a phone's keyboard sends it
            "6.5".forEach { compose.onAllNodes(hasSetTextAction())[0].performTextInput(it.toString()) }
            // The first toggleable control answers the boolean item, which is stored below as the
            // string "true".
            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            // The newline must survive into the stored response unchanged.
            compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("Door sticks\nwiped down")
        }
        phone.tap("Submit").waitFor("Checklist submitted. Thank you!")
        assertEquals("SUBMITTED", row.status)
        // The answer arrived one key at a time, yet it is stored as one value that parses to 6.5.
        assertEquals(6.5, (row.responses["i1"] as JsonPrimitive).content.toDouble(), 0.0)
        assertEquals("true", (row.responses["i2"] as JsonPrimitive).content)
        assertEquals("Door sticks\nwiped down", (row.responses["i4"] as JsonPrimitive).content)
        phone.tap("Continue").waitFor("Leaderboard")
    }

    @Test fun aReportIsOpenedAndAReminderSent() {
        signIn().waitFor("Leaderboard")
        phone.tap("Profile").tap("Checklist reports").waitFor("Pending")
        phone.tap("Remind").waitFor("Reminder sent")
        // Exactly one reminder is recorded for ci2.
        assertEquals(1, phone.portal.checklists().single { it.id == "ci2" }.reminders)
        // the cashier submits meanwhile: the portal refuses the next remind, and the app runs on
        phone.ui { phone.portal.checklists().single { it.id == "ci2" }.status = "SUBMITTED" }
        phone.wait(3).tap("Remind").waitFor("That didn't work. Try again.").wait(3)
        // The refused remind leaves the count at 1, and the app stays usable enough to open the
        // submitted report.
        assertEquals(1, phone.portal.checklists().single { it.id == "ci2" }.reminders)
        phone.tap("Submitted").waitFor("Fridge door was open")
    }

    @Test fun anAlertIsActedOnWithANote() {
        signIn().waitFor("Leaderboard")
        phone.tap("Profile").tap("Checklist reports").tap("Checklist alerts").waitFor("7")
        phone.tap("Fridge temperature").waitFor("Write the action taken")
        phone.type("What was done about it?", "Door fixed, fridge back at 4").tap("Save the action")
        phone.until { phone.portal.checklistAlerts().single().status == "RESOLVED" }
        assertTrue(phone.portal.checklistAlerts().single().timeline.any { it["noteText"] == "Door fixed, fridge back at 4" })
    }
}
