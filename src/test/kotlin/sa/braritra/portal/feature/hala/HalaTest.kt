package sa.braritra.portal.feature.hala

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sa.braritra.portal.Phone
import sa.braritra.portal.stub.halaReceipts

/** J31, J32: receiving hala and the receipts log. */
@RunWith(RobolectricTestRunner::class)
class HalaTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var phone: Phone

    @Before fun setUp() {
        // FileProvider keeps the paths of the first app it served; each Robolectric test has its own app dirs
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        phone = Phone(compose)
        phone.portal.reset()
        phone.launch().signIn("sara@jar.test", "sara-pass-1").waitFor("Leaderboard")
    }

    @Test fun aReceiptWithTwoLinesIsSentThenListedAndOpened() {
        phone.tap("Profile").tap("Receive hala").waitFor("Choose the type")
        phone.tap("Choose the type").tap("Fresh milk").type("Quantity", "12")
        phone.tap("+").tap("Choose the type").tap("Ice")
        phone.ui { compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText("Quantity"))[1].performTextInput("3") }
        phone.tap("Take the photo")
        phone.ui {
            phone.scenario!!.onActivity { a ->
                val shot = shadowOf(a).nextStartedActivityForResult
                // the camera writes its picture where the app asked: a file of its cache behind the URI
                val uri: Uri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                java.io.File(a.cacheDir, uri.lastPathSegment!!).writeBytes(ByteArray(64) { 7 })
                shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null)
            }
        }
        phone.tap("Save the receipt").waitFor("Receipt saved")
        val saved = phone.portal.halaReceipts().single()
        assertEquals(listOf("h1" to 12.0, "h2" to 3.0), saved.lines)
        phone.tap("Done").tap("Hala receipts").waitFor("2 items").tap("2 items").waitFor("Fresh milk")
        phone.waitFor("12 L")
    }
}
