/*
 * Drives the work feature: a task opened from the inbox or from a push intent, commented on and
 * moved to Done, a delivery receipt confirmed with a quantity shortfall, and water readings
 * recorded and then rechecked. setUp only resets the stub; each test signs in through a normal
 * launch or through openByPush, which launches MainActivity with an open extra of task: followed
 * by the id. The last test raises the stored task version behind the app's back so that the next
 * comment is refused.
 */
package sa.braritra.portal.feature.work

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sa.braritra.portal.MainActivity
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.workReceipts
import sa.braritra.portal.stub.workTasks

/** J36: a task from the inbox or a push, its receipts and the water readings, as a shell overlay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class WorkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
    }

    /** As a tapped push whose open value is task:[id]. */
    private fun openByPush(id: String) = phone.launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("open", "task:$id"))
        .signIn("sara@jar.test", "sara-pass-1")

    @Test fun aTaskFromTheInboxIsCommentedAndMovedToDone() {
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
        phone.ui { compose.onNode(hasContentDescription("Notifications")).performClick() }
        phone.tap("New task").waitFor("Bring two sleeves")
        // The comment reaches the portal only after the further Send tap.
        phone.type("Comment", "Two sleeves are on the shelf").tap("Send comment").tap("Send")
        phone.waitFor("Comment · Sara Alharbi").waitFor("Two sleeves are on the shelf")
        // Moving the task to Done needs a note.
        phone.tap("Move to: Done").type("Note (required)", "All cups restocked").tap("Move to").tap("Send")
        phone.waitFor("Status: Done").waitFor("Open → Done")
        val task = phone.portal.workTasks().first { it.id == "t1" }
        assertEquals("DONE", task.status)
        // The history holds the comment first and the status change second.
        assertEquals(listOf("COMMENT", "STATUS"), task.history.map { it["kind"] })
    }

    @Test fun aReceiptIsConfirmedWithAQuantityDifference() {
        openByPush("t2").waitFor("Descale the kettle").tap("Receipts").tap("Dairy delivery").waitFor("PO-1042")
        // Text with letters in it is refused with the number error.
        phone.retype("Fresh milk (L)", "22 crates").waitFor("Enter each quantity as a number.")
        // Arabic-Indic digits are read as the number they show
        phone.retype("Fresh milk (L)", "٢٢").type("What was done", "Two crates short").tap("Confirm receipt").tap("Send")
        phone.waitFor("A quantity difference was recorded.")
        // 22 received shows -2 L, a shortfall of two against the expected quantity.
        assertTrue(phone.sees("-2 L") && phone.sees("Confirmed"))
        val received = phone.portal.workReceipts().single().received!!
        assertEquals("MISMATCH", received["discrepancy"])
        // The stored receipt is marked MISMATCH and keeps each line's difference as a string: -2
        // for milk and 0 for the line left as it was.
        assertEquals(listOf("-2", "0"), (received["lines"] as List<*>).map { (it as Map<*, *>)["difference"] })
    }

    @Test fun aWaterReadingIsRecordedAndRecheckedAndAStaleActionIsRejected() {
        openByPush("t1").waitFor("Restock the cups").tap("Water readings").waitFor("V60 · ppm")
        phone.type("V60 · ppm", "80").type("Daily water · ppm", "100").type("Espresso water · ppm", "130")
        // Espresso water at 130 ppm is out of range and asks for another measurement.
        phone.tap("Review the readings").tap("Send").waitFor("Out of range").waitFor("Measure again")
        // A second espresso value of 110, with a comment, is sent as the recheck.
        phone.type("Espresso water · ppm", "110").type("Comment", "Flushed the filter").tap("Review the readings").tap("Send")
        phone.waitFor("Rechecked, in range")
        // The first send posts to work/water/w1/readings and the recheck to a path ending in
        // /recheck, two calls in all.
        assertEquals(2, phone.portal.callsTo("POST", "work/water/w1/readings").size + phone.portal.calls.count { it.path.endsWith("/recheck") })

        // someone else acts on the task first: the comment carries a stale version
        phone.tap("Tasks").tap("Restock the cups").waitFor("Bring two sleeves")
        // Raising the stored version leaves the app holding a stale one.
        phone.portal.workTasks().first { it.id == "t1" }.version++
        phone.type("Comment", "On it").tap("Send comment").tap("Send")
        phone.waitFor("Rejected: the portal did not accept this action.")
        // The rejected comment adds nothing to the task's history.
        assertTrue(phone.portal.workTasks().first { it.id == "t1" }.history.isEmpty())
    }
}
