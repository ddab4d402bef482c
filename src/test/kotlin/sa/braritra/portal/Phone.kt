package sa.braritra.portal

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sa.braritra.portal.stub.StandInPortal

/**
 * Plays the phone's part for the tests and the start command: launches MainActivity as the
 * launcher does, against the stand-in portal, and types and taps as a person would.
 */
class Phone(val compose: ComposeTestRule) {
    val portal: StandInPortal = StandInPortal.shared()
    var scenario: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity, from the launcher or with a notification's [intent]. */
    fun launch(intent: Intent? = null): Phone {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        return this
    }

    /** Closes the app and starts it again, as after the user swiped it away. */
    fun relaunch(): Phone {
        scenario?.close()
        return launch()
    }

    fun waitFor(text: String, timeoutMs: Long = 15_000): Phone {
        compose.waitUntil(timeoutMs) {
            ShadowLooper.idleMainLooper()
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        return this
    }

    fun sees(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun seesExact(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun tap(text: String): Phone {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirstEnabled().apply { runCatching { performScrollTo() } }.performClick()
        return this
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String): Phone {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
        return this
    }

    fun signIn(email: String, password: String): Phone {
        type("Email", email)
        type("Password", password)
        compose.onAllNodesWithText("Sign in").onFirstEnabled().performClick()
        return this
    }

    /** The system back button. */
    fun back(): Phone {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        return this
    }

    /** Grants location and puts the phone at [lat], [lng], as its GPS reports it. */
    fun placeAt(lat: Double, lng: Double): Phone {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        return this
    }

    /** Waits until the phone's calls to the portal have come back and the screen is still. */
    fun settle(): Phone {
        repeat(3) { Thread.sleep(500); wait(1); compose.waitForIdle() }
        return this
    }

    /** Lets [seconds] of the phone's time pass, for polls and delays. */
    fun wait(seconds: Long): Phone {
        ShadowLooper.idleMainLooper(Duration.ofSeconds(seconds).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
        return this
    }
}

private fun SemanticsNodeInteractionCollection.onFirstEnabled() = filter(isEnabled() and hasClickAction()).onFirst()
