/*
 * Checks the Leaderboard ranking against the stub's seed: the user's score is 100 less 5 points
 * for each violation dated in the current month, and her place depends on whether she lost any.
 * The expected place and score are worked out from the stub's violations, so the test holds in
 * whatever month it runs.
 */
package sa.braritra.portal.feature.leaderboard

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.time.YearMonth
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.violations

/** J35: the Leaderboard tab. */
@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
    }

    @Test fun theSeedsRankingAndTheUsersOwnPlace() {
        phone.launch().signIn("sara@jar.test", "sara-pass-1").tap("Leaderboard").waitFor("out of 100")
        // Example: two violations this month give lost = 10, so the screen must show 90 and place
        // #3 of 3.
        val lost = phone.portal.violations("u1").count { YearMonth.from(it.date) == YearMonth.now() } * 5
        // the two others have no violation and share the podium above sara when she lost points
        phone.waitFor("You are #${if (lost > 0) 3 else 1} of 3")
        assertTrue(phone.sees("#1 · 100") && phone.sees("Omar") && phone.sees("Lina"))
        assertTrue(phone.sees((100 - lost).toString()))
    }
}
