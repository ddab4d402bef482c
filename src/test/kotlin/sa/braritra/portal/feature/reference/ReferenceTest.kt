/*
 * Tests the Reference tab's Menu, Mixes, Materials and Procedures sections: list search and
 * filters, detail screens, back navigation between a recipe and its mix, and reporting of
 * protected views. setUp signs in and opens the tab before each test. sectionsViewed turns the
 * stub's security/event POST bodies into section names, which is how the tests see that opening a
 * section was reported.
 */
package sa.braritra.portal.feature.reference

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.StandInPortal

/** J34: the Reference tab's sections, each searched and opened, under the protected banner. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ReferenceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
        phone.launch().signIn("sara@jar.test", "sara-pass-1").tap("Reference").waitFor("Sections")
    }

    /**
     * Takes the word after section in each JSON body; the !! makes a body without a section fail
     * the test.
     */
    private fun sectionsViewed() = phone.portal.callsTo("POST", "security/event").map { Regex("\"section\":\"(\\w+)\"").find(it.body)!!.groupValues[1] }

    @Test fun menuSearchAndFilterNarrowTheListAndARecipeOpensItsMix() {
        phone.tap("Menu").waitFor("Spanish latte").waitFor("Confidential")
        // Typing latte hides Flat white; until polls because the list narrows after the input.
        phone.type("Search", "latte").until { !phone.sees("Flat white") }
        // A query that matches nothing shows the empty-state message.
        phone.retype("Search", "tea").waitFor("Nothing matches.")
        // With the query cleared, the Hot drinks filter drops Spanish latte while Cortado and Flat
        // white stay.
        phone.retype("Search", "").tap("Hot drinks").until { !phone.sees("Spanish latte") }
        assertTrue(phone.sees("Cortado") && phone.sees("Flat white"))
        phone.tap("All").tap("Spanish latte").waitFor("Ingredients").waitFor("Pour the")
        assertTrue(phone.sees("18.00 SAR") && phone.sees("36 g"))
        phone.tap("Sweet milk base").waitFor("Shelf life: 3 days")
        assertTrue(phone.sees("Yield: 1.2 L") && phone.sees("Condensed milk") && phone.sees("Keep chilled"))
        // a mix opened from a recipe goes back to that recipe, the recipe back to the menu
        phone.back().waitFor("Tap to open the mix")
        phone.back().waitFor("View recipe")
        // Opening the menu, a recipe and a mix each reported its section.
        assertTrue(sectionsViewed().containsAll(listOf("menu", "recipes", "mixes")))
    }

    @Test fun mixesAndMaterialsSearchedAndFiltered() {
        phone.tap("Mixes").waitFor("Sweet milk base")
        phone.type("Search", "vanilla").until { !phone.sees("Sweet milk base") }
        phone.tap("Vanilla syrup").waitFor("Yield: 0.5 L")
        assertTrue(phone.sees("14 days") && phone.sees("No method written yet."))
        phone.back().back().back().waitFor("Sections").tap("Materials").waitFor("Ethiopian beans")
        phone.tap("Dairy").until { !phone.sees("Ethiopian beans") }
        phone.type("Search", "oat").until { !phone.sees("Full-fat milk") }
        assertTrue(phone.sees("Dairy · L · Oatly"))
    }

    @Test fun aProcedureShowsItsMarkdownProtectedAndItsViewIsRecorded() {
        phone.tap("Procedures").tap("Opening the bar").waitFor("Turn on the grinder")
        assertTrue(phone.sees("Purge the group heads") && phone.sees("Check the milk dates") && phone.sees("Confidential"))
        // The Markdown heading marker isn't visible, so the procedure was rendered rather than
        // shown as raw text.
        assertFalse(phone.sees("# Opening"))
        var secure = false
        // FLAG_SECURE is read from the activity window on its own thread and copied out into the
        // local.
        phone.scenario!!.onActivity { secure = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertTrue(secure)
        phone.until { "ops" in sectionsViewed() }
        // Every recorded event, not only the ops one, carries the PROTECTED_SECTION_VIEW type.
        assertTrue(phone.portal.callsTo("POST", "security/event").all { "PROTECTED_SECTION_VIEW" in it.body })
    }

    @Test fun aSectionClosedSinceSignInShowsTheServersReason() {
        val users = phone.portal.users
        val i = users.indexOfFirst { it.email == "sara@jar.test" }
        // The stored user is rebuilt with canViewMenu set to false after sign-in, so the Menu tile
        // is still offered and only the portal's refusal shows the change.
        users[i] = with(users[i]) { StandInPortal.User(id, email, password, name, role, branchId, newDevice, JsonObject(permissions + ("canViewMenu" to JsonPrimitive(false)))) }
        phone.tap("Menu").waitFor("The menu is not open to your account.")
    }
}
