package sa.braritra.portal.feature.auth

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import sa.braritra.portal.Phone

/** J1, J2, J4-J8, J10: the start, the gates before the shell, and the session's life. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * An empty rule, because Phone launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        phone = Phone(compose)
        phone.portal.reset()
    }

    @Test fun wrongPasswordShowsItsMessageAndTheRightOneOpensTheShell() {
        phone.launch().signIn("sara@jar.test", "nope").waitFor("Wrong email or password.")
        // Typing appends to the email already entered, and any edit must hide the earlier error
        // message.
        phone.type("Email", "x")
        assertFalse(phone.sees("Wrong email or password."))
        assertTrue(phone.sees("sara@jar.testx"))
        // A relaunch starts the login form afresh before the right password is used.
        phone.relaunch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
        assertTrue(phone.sees("Profile") && phone.sees("Shift") && phone.sees("Reference"))
    }

    @Test fun pendingDeviceIsPolledUntilApprovedThenSignsInAgain() {
        phone.launch().signIn("omar@jar.test", "omar-pass-2").waitFor("Waiting for approval")
        // Advances the main looper six seconds so that the approval poll comes due; the next line
        // waits until the device-status call has reached the portal.
        phone.wait(6)
        phone.until(10_000) { phone.portal.callsTo("POST", "auth/device-status").isNotEmpty() }
        assertTrue(phone.sees("Waiting for approval"))
        phone.portal.setDeviceStatus("omar@jar.test", "APPROVED")
        // Once approved, the poll leads back to the login form, and signing in again reaches the
        // checklist gate.
        phone.wait(6).waitFor("Password")
        phone.signIn("omar@jar.test", "omar-pass-2").waitFor("Fill in this checklist to go on using the app")
    }

    @Test fun revokedDeviceCanOnlySignOut() {
        phone.launch().signIn("lina@jar.test", "lina-pass-3").waitFor("Device revoked")
        phone.tap("Sign out").waitFor("Password")
    }

    @Test fun versionBelowTheMinimumForcesTheUpdateDownloadAndInstall() {
        phone.portal.release = JsonObject(phone.portal.release + mapOf("minVersionCode" to JsonPrimitive(57), "latestVersionCode" to JsonPrimitive(57), "latestVersionName" to JsonPrimitive("0.30.0")))
        phone.launch().waitFor("Update required")
        assertTrue(phone.sees("Installed 0.29.0 · latest 0.30.0"))
        phone.tap("Download and install")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        // nextStartedActivity hands each started intent out only once, so the first non-null one
        // is kept across polls.
        phone.until(15_000) { started = started ?: app.nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
    }

    @Test fun expiredAccessTokenIsRefreshedUnseen() {
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard").settle()
        phone.portal.expireAccessTokens()
        phone.relaunch().waitFor("Leaderboard")
        phone.until(15_000) { phone.portal.callsTo("POST", "auth/refresh").isNotEmpty() }
        // A second auth/me call shows that the profile was fetched again after the refresh,
        // without leaving the shell.
        phone.until(15_000) { phone.portal.callsTo("GET", "auth/me").size >= 2 }
        assertTrue(phone.sees("Leaderboard"))
        assertFalse(phone.sees("Password"))
    }

    @Test fun deadSessionGoesBackToTheLoginFormWithItsMessage() {
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard").settle()
        phone.portal.expireAccessTokens()
        // With expired tokens and an archived user, the next authenticated call cannot be
        // recovered.
        phone.portal.user("sara@jar.test").archived = true
        // the next call the app makes meets the dead session
        phone.tap("Profile").waitFor("This account is no longer active.")
        assertTrue(phone.sees("Password"))
    }

    /**
     * Maps error codes to string resources: a status code, a named error, a network failure, and
     * an unknown code that falls back to the generic message.
     */
    @Test fun loginErrorCodesMapToTheirMessages() {
        assertEquals(sa.braritra.portal.R.string.login_error_rate_limited, loginErrorText("http_429"))
        assertEquals(sa.braritra.portal.R.string.login_error_credentials, loginErrorText("invalid_credentials"))
        assertEquals(sa.braritra.portal.R.string.login_error_network, loginErrorText("network"))
        assertEquals(sa.braritra.portal.R.string.login_error_generic, loginErrorText("unknown_status"))
    }
}
