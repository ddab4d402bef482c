package sa.braritra.portal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): boots JarPortalApp and MainActivity under Robolectric against the
 * stand-in portal, signs in when given start.email and start.password, prints the text that the
 * screen shows, and writes target/screen.png when native graphics run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val phone = Phone(compose)
        phone.portal.reset()
        phone.launch().waitFor("Password")
        val email = System.getProperty("start.email")
        if (!email.isNullOrBlank()) {
            phone.signIn(email, System.getProperty("start.password").orEmpty())
            phone.until(15_000) { !phone.sees("Signing in") }
            phone.settle()
        }
        println("── screen ──")
        print(phone.screenText())
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            phone.scenario!!.onActivity { activity ->
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("── screenshot: target/screen.png")
            }
        }
    }
}
