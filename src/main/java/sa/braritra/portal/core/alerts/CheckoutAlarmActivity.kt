/*
 * Shows a full-screen checkout alarm over the lock screen while `CheckoutAlarm.active` holds a
 * value, and closes when that value turns null, the user stops it, the user opens checkout, or the
 * countdown runs out. `onCreate` sets the lock-screen window behaviour first and then checks for
 * an active alarm. It then collects the alarm state into a Compose screen, and `onResume` calls
 * `CheckoutAlarm.ensureRinging` again on every resume. The screen counts down to a deadline
 * measured on the elapsed-realtime clock, and it lays out right-to-left when the alert language is
 * "ar". Checkout launches the main intent, and if the device is locked it waits until the keyguard
 * is dismissed.
 */
package sa.braritra.portal.core.alerts

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.collectAsState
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
import sa.braritra.portal.core.i18n.LocaleManager


/**
 * Full-screen checkout alarm, shown over the lock screen while an alarm is active.
 */
internal class CheckoutAlarmActivity : ComponentActivity() {
    /**
     * `LocaleManager` wraps the base context before attachment, so strings this activity resolves
     * follow the locale it picks.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(LocaleManager.wrapContext(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lock-screen and screen-on behaviour is applied before the null check below, so it is
        // already set on the window in both branches.
        showOverLockScreen()
        // With no active alarm at launch, the activity finishes without setting any content.
        if (CheckoutAlarm.active.value == null) {
            finish()
            return
        }
        // The transparent dark system bars work together with `systemBarsPadding` in the screen,
        // which keeps content clear of them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        setContent {
            // `collectAsState` recomposes on each new value of `active`, which lets the effect and
            // the screen react when the alarm is replaced or withdrawn.
            val cur by CheckoutAlarm.active.collectAsState()
            // Close the screen once the alarm has been withdrawn.
            LaunchedEffect(cur) {
                if (cur == null) finish()
            }
            // While `cur` is null nothing is drawn; the effect above finishes the activity in that
            // case.
            cur?.let {
                CheckoutAlarmScreen(
                    a = it,
                    onCheckout = ::openCheckout,
                    onStop = { CheckoutAlarm.stop(this); finish() },
                    onTimeUp = { finish() },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on each resume, not just after creation, so returning to this screen calls
        // `ensureRinging` again.
        CheckoutAlarm.ensureRinging(this)
    }

    private fun openCheckout() {
        // The target is the main intent with `OPEN_CHECKIN` and a null extra; `AlertNotifier`
        // builds it.
        val target = AlertNotifier.mainIntent(this, ShiftAlerts.OPEN_CHECKIN, null)
        val km = getSystemService(KeyguardManager::class.java)
        // A null `KeyguardManager` or an unlocked device takes the `else` branch and starts the
        // target at once.
        if (km?.isKeyguardLocked == true) {
            // Open the checkout screen only after the keyguard has been dismissed.
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                // Only a successful dismissal starts the target and finishes; on failure or
                // cancellation the alarm screen stays up.
                override fun onDismissSucceeded() { startActivity(target); finish() }
            })
        } else {
            startActivity(target); finish()
        }
    }

    @Suppress("DEPRECATION")
    private fun showOverLockScreen() {
        // From API 27 the activity methods are used; older releases fall back to the deprecated
        // window flags, which is why the deprecation warning is suppressed.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keep-screen-on is added on every API level, so the display stays lit while the alarm is
        // visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        internal fun intent(ctx: Context): Intent =
            Intent(ctx, CheckoutAlarmActivity::class.java).apply {
                // `NEW_TASK` lets non-activity contexts start this activity, `SINGLE_TOP` reuses
                // an instance already on top, and `NO_USER_ACTION` marks the launch as not
                // user-initiated.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION
            }
    }
}

@Composable
private fun CheckoutAlarmScreen(
    a: CheckoutAlarm.Active,
    onCheckout: () -> Unit,
    onStop: () -> Unit,
    onTimeUp: () -> Unit,
) {
    val context = LocalContext.current
    val uiLang = ShiftAlerts.language(context)
    // Only the language code "ar" switches the layout to right-to-left; every other value is
    // left-to-right.
    val rtl = uiLang == "ar"

    // countdown against a monotonic deadline
    var left by remember { mutableLongStateOf(a.endAtElapsed - SystemClock.elapsedRealtime()) }
    // The loop is keyed on the deadline, so a new `endAtElapsed` restarts it. `elapsedRealtime` is
    // not affected by wall-clock changes.
    LaunchedEffect(a.endAtElapsed) {
        while (true) {
            left = a.endAtElapsed - SystemClock.elapsedRealtime()
            // `onTimeUp` fires once, at the first tick where no time remains, and the loop then
            // ends.
            if (left <= 0) { onTimeUp(); break }
            // Ticking every 500 ms keeps the shown second at most about half a second late.
            delay(500)
        }
    }
    // Milliseconds are rounded up to whole seconds. For example, 61001 ms gives (61001+999)/1000 =
    // 62, shown as "1:02". Exactly 60000 ms gives 60, shown as "1:00". Zero or negative values
    // show "0:00".
    val secs = ((left.coerceAtLeast(0)) + 999) / 1000
    // `Locale.US` keeps ASCII digits in the countdown even when the layout is right-to-left.
    val countdown = String.format(Locale.US, "%d:%02d", secs / 60, secs % 60)

    val bg = Color(0xFF3A1F18)
    val circle = Color(0xFF5A2E24)
    val accent = Color(0xFFF2C9BF)
    val muted = Color(0xFFE3C4BC)

    // The layout direction comes from the alert language rather than the device setting, which
    // also mirrors the auto-mirrored icons.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        Box(Modifier.fillMaxSize().background(bg).systemBarsPadding()) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // `weight(1f)` lets the scrolling upper area take the remaining height, so both
                // buttons stay pinned at the bottom even when the body text is long.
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
                        // The icon is decorative and has no content description; the title carries
                        // the meaning.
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
                        a.title.ifBlank { context.getString(R.string.alert_checkout_title) },
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // A blank body is skipped entirely, along with its top padding.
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
                // The stop button calls `onStop`, which in the activity stops the alarm and then
                // finishes.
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

@Composable
private fun RowScope.CheckoutButtonLabel(context: Context) {
    Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null, modifier = Modifier.size(22.dp))
    Spacer(Modifier.size(10.dp))
    Text(context.getString(R.string.home_checkout_now), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.CheckoutOutlinedButtonLabel(context: Context) {
    // This label is text only, with no icon, at a smaller size than the primary button's label.
    Text(context.getString(R.string.checkout_alarm_stop), fontSize = 15.sp)
}
