package sa.braritra.portal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import sa.braritra.portal.stub.StandInPortal

/**
 * Plays the phone's part for the tests and the start command: launches MainActivity as the
 * launcher does, against the stand-in portal, and types and taps as a person would.
 *
 * Under the compose test rule a reply from the portal resumes the app's coroutines on an OkHttp
 * thread, which then runs a frame there; so the phone looks at the screen only while the stand-in
 * holds its replies back ([ui]), and lets them through while it waits.
 */
class Phone(val compose: ComposeTestRule) {
    init {
        // FileProvider keeps the paths of the first app it served; each Robolectric test has its own app dirs
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    val portal: StandInPortal = StandInPortal.shared()
    var scenario: ActivityScenario<MainActivity>? = null

    private var holding = 0

    /** Runs [block] on the screen while no reply can arrive, once the last one has settled. */
    fun <T> ui(block: () -> T): T {
        if (holding++ == 0) {
            portal.holdReplies(true)
            while (!portal.settled(40)) Thread.sleep(10)
        }
        try {
            return block()
        } finally {
            if (--holding == 0) portal.holdReplies(false)
        }
    }

    /** Waits, letting replies through, until [condition] holds on an idle screen. */
    fun until(timeoutMs: Long = 15_000, condition: () -> Boolean): Phone {
        val end = Instant.now().plusMillis(timeoutMs)
        while (true) {
            Thread.sleep(30)
            if (ui { ShadowLooper.idleMainLooper(); compose.waitForIdle(); condition() }) return this
            if (Instant.now().isAfter(end)) throw AssertionError("the phone waited ${timeoutMs / 1000} s in vain; the screen shows:\n" + screenText())
        }
    }

    /** The texts on the screen, one a line, indented by their nesting. */
    fun screenText(): String = ui {
        val out = StringBuilder()
        fun walk(node: SemanticsNode, indent: String) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
            texts.forEach { out.append(indent).append(it).append('\n') }
            node.children.forEach { walk(it, if (texts.isEmpty()) indent else "$indent  ") }
        }
        runCatching { walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), "") }
        out.toString()
    }

    /** Starts MainActivity, from the launcher or with a notification's [intent]. */
    fun launch(intent: Intent? = null): Phone {
        scenario = ui { if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent) }
        return this
    }

    /** Closes the app and starts it again, as after the user swiped it away. */
    fun relaunch(): Phone {
        ui { scenario?.close() }
        return launch()
    }

    fun waitFor(text: String, timeoutMs: Long = 15_000): Phone = until(timeoutMs) { sees(text) }

    fun sees(text: String) = ui { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun seesExact(text: String) = ui { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String): Phone {
        waitFor(text)
        ui {
            // the control that shows exactly [text], else the first whose text contains it
            val exact = compose.onAllNodesWithText(text).filter(isEnabled() and hasClickAction())
            val target = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodesWithText(text, substring = true).filter(isEnabled() and hasClickAction())
            target.onFirst().apply { runCatching { performScrollTo() } }.performClick()
        }
        return this
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String): Phone {
        waitFor(label)
        ui { compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value) }
        return this
    }

    /** Replaces the text of the field labelled [label]. */
    fun retype(label: String, value: String): Phone {
        waitFor(label)
        ui {
            compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
            compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
        }
        return this
    }

    fun signIn(email: String, password: String): Phone {
        type("Email", email)
        type("Password", password)
        ui { compose.onAllNodesWithText("Sign in").onFirstEnabled().performClick() }
        return this
    }

    /** The system back button. */
    fun back(): Phone {
        ui { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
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

    /**
     * Plays the camera the app just asked for: writes a picture where it asked, and returns OK;
     * [rotated] turns the phone meanwhile, so the result reaches a new activity.
     */
    fun takePhoto(rotated: Boolean = false): Phone {
        ui {
            var requestCode = 0
            scenario!!.onActivity { a ->
                val shot = shadowOf(a).nextStartedActivityForResult
                val uri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                // the app's FileProvider URIs name files of its cache dir
                java.io.File(a.cacheDir, uri.lastPathSegment!!).writeBytes(ByteArray(64) { 7 })
                requestCode = shot.requestCode
            }
            if (rotated) scenario!!.recreate()
            scenario!!.onActivity { it.activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_OK, null) }
        }
        return this
    }

    /** Waits until the phone's calls to the portal have come back and the screen is still. */
    fun settle(): Phone {
        repeat(3) { Thread.sleep(300); wait(1) }
        return this
    }

    /** Lets [seconds] of the phone's time pass, for polls and delays. */
    fun wait(seconds: Long): Phone {
        ui { ShadowLooper.idleMainLooper(seconds * 1000, TimeUnit.MILLISECONDS); compose.waitForIdle() }
        return this
    }
}

private fun SemanticsNodeInteractionCollection.onFirstEnabled() = filter(isEnabled() and hasClickAction()).onFirst()
