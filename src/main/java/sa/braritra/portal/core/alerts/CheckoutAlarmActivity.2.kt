package sa.braritra.portal.core.alerts

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay
import sa.braritra.portal.R

@Composable
private fun CheckoutAlarmScreen(
    a: CheckoutAlarm.Active,
    onCheckout: () -> Unit,
    onStop: () -> Unit,
    onTimeUp: () -> Unit,
) {
    val context = LocalContext.current
    val uiLang = ShiftAlerts.language(context)
    // Only the exact code "ar" switches to right-to-left. Every other language is laid out
    // left-to-right.
    val rtl = uiLang == "ar"

    // countdown against a monotonic deadline
    var left by remember { mutableLongStateOf(a.endAtElapsed - SystemClock.elapsedRealtime()) }
    // Keyed on the deadline, so a new endAtElapsed cancels this loop and starts a fresh one. The
    // loop ends after onTimeUp, so it fires once per deadline.
    LaunchedEffect(a.endAtElapsed) {
        while (true) {
            left = a.endAtElapsed - SystemClock.elapsedRealtime()
            // If the deadline has already passed on launch, onTimeUp runs at once with no delay.
            if (left <= 0) { onTimeUp(); break }
            // Polling every 500 ms keeps the shown second at most about half a second late.
            // elapsedRealtime ignores wall-clock changes and keeps counting during deep sleep.
            delay(500)
        }
    }
    // Rounds up to whole seconds, so any remaining fraction still shows as a second: 1 ms gives 1
    // and "0:01", 60001 ms gives 61 and "1:01". Negative time is clamped so the display stops at
    // "0:00".
    val secs = ((left.coerceAtLeast(0)) + 999) / 1000
    // Locale.US keeps the digits ASCII even when the device locale is Arabic. Minutes are not
    // capped at 59: 3725 s shows as "62:05".
    val countdown = String.format(Locale.US, "%d:%02d", secs / 60, secs % 60)

    val bg = Color(0xFF3A1F18)
    val circle = Color(0xFF5A2E24)
    val accent = Color(0xFFF2C9BF)
    val muted = Color(0xFFE3C4BC)

    // Direction follows the app's alert language, not the device locale. The auto-mirrored logout
    // icon flips with it.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        Box(Modifier.fillMaxSize().background(bg).systemBarsPadding()) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // weight(1f) gives the scrolling content only the height left over, so both
                // buttons stay pinned at the bottom on short screens.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Spacer(Modifier.height(56.dp))
                    Box(
                        Modifier.size(128.dp).clip(CircleShape).background(circle),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Outlined.Logout,
                            null,
                            Modifier.size(56.dp),
                            tint = accent,
                        )
                    }

                    Spacer(Modifier.height(20.dp))
                    Text(
                        countdown,
                        color = Color.White,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Medium,
                    )

                    Spacer(Modifier.height(16.dp))
                    Text(
                        a.title.ifBlank { context.getString(R.string.checkout_alarm_title_fallback) },
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // A blank body is skipped entirely, so its top padding never leaves an empty
                    // gap.
                    if (a.body.isNotBlank()) {
                        Text(
                            a.body,
                            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp),
                            color = muted,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp,
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                }

                Button(
                    onClick = onCheckout,
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = bg,
                    ),
                ) { CheckoutButtonLabel(context) }

                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = onStop,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.White,
                    ),
                    border = BorderStroke(1.5.dp, Color(0xFF7A4A3E)),
                ) { CheckoutOutlinedButtonLabel(context) }
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
