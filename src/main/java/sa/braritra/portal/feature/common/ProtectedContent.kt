/*
 * Wraps a screen section so that, while it is shown, the host activity's window carries
 * FLAG_SECURE, a view of the section is reported, and a faint watermark of the cached user name
 * and current minute is drawn over the content. Nested or sibling sections share the flag through
 * the per-window count in secureHolders: each one adds one on entering composition and removes one
 * on disposal. The watermark is produced in a coroutine, so the first frames show the banner and
 * content without the overlay.
 */
package sa.braritra.portal.feature.common

import android.app.Activity
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap

/** How many ProtectedContent holders each window has. */
private val secureHolders = WeakHashMap<Window, Int>()

@Composable
fun ProtectedContent(
    sectionId: String,
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    val context = LocalContext.current
    // The cast requires the application object to be a JarPortalApp; any other Application class
    // makes this throw.
    val container = (context.applicationContext as JarPortalApp).container

    // Block screenshots + recording for the lifetime of this composable.
    DisposableEffect(view) {
        // When the view's context is not an Activity, window is null, so no flag is set, no count
        // is kept and onDispose does nothing.
        val window = (view.context as? Activity)?.window
        window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        window?.let { secureHolders[it] = (secureHolders[it] ?: 0) + 1 }
        onDispose {
            // FLAG_SECURE is for the whole window: it is cleared only when its last holder leaves.
            if (window != null) {
                // The entry always exists here, because setup added it and the closure keeps the
                // window reachable. For example, two holders give a count of 2; the first disposal
                // leaves 1 and keeps the flag, and the second leaves 0 and clears it.
                val left = secureHolders.getValue(window) - 1
                secureHolders[window] = left
                if (left == 0) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    // Report a view of the section on entering composition and whenever sectionId changes.
    LaunchedEffect(sectionId) { container.securityRepository.reportSectionView(sectionId) }

    val watermarkText by produceState<String?>(initialValue = null) {
        // A blank cached name is shown as a dash, so the separator never starts the text.
        val name = container.authRepository.cachedUserName().ifBlank { "—" }
        // Locale.US keeps the digits ASCII. The time is computed once, when this composable enters
        // composition, and it does not update afterwards.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        value = "$name • $stamp"
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            ProtectedBanner()
            Box(modifier = Modifier.fillMaxSize()) { content() }
        }

        // The overlay comes after the Column in the Box, so it draws on top of the banner and the
        // content.
        watermarkText?.let { text ->
            WatermarkOverlay(text)
        }
    }
}

@Composable
private fun ProtectedBanner() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFB91C1C))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.padding(end = 6.dp),
                tint = Color.White,
            )
            Text(
                text = stringResource(R.string.security_protected_banner),
                color = Color.White,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun WatermarkOverlay(text: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(0.10f),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The name and time appear three times in each of eight rows, with 32dp padding above
            // and below each row.
            repeat(8) {
                val rowText = "$text   $text   $text"
                Text(
                    text = rowText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 32.dp),
                    color = Color.Black,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
