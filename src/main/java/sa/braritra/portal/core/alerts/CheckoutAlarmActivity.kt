package sa.braritra.portal.core.alerts

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import sa.braritra.portal.core.i18n.LocaleManager

/**
 * Full-screen checkout alarm, shown over the lock screen while an alarm is active.
 */
internal class CheckoutAlarmActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(LocaleManager.wrapContext(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lock-screen window settings are applied before the early exit below, so they are in
        // place before any content is drawn.
        showOverLockScreen()
        // With no active alarm, the activity closes without showing anything.
        if (CheckoutAlarm.active.value == null) {
            finish()
            return
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            val cur by CheckoutAlarm.active.collectAsState()
            // Close the screen once the alarm has been withdrawn.
            LaunchedEffect(cur) {
                if (cur == null) finish()
            }
            cur?.let {
                CheckoutAlarmScreen(
                    current = it,
                    onOpenCheckout = ::openCheckout,
                    onStop = { CheckoutAlarm.stop(this); finish() },
                    onDismiss = { finish() },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only on the first launch.
        CheckoutAlarm.ensureRinging(this)
    }

    private fun openCheckout() {
        val target = AlertNotifier.mainIntent(this, "checkin", null)
        val km = getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager counts as unlocked.
        if (km?.isKeyguardLocked == true) {
            // Open the checkout screen only after the keyguard has been dismissed.
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                // If dismissal fails or is cancelled, the alarm screen stays open and checkout is
                // not opened.
                override fun onDismissSucceeded() { startActivity(target); finish() }
            })
        } else {
            startActivity(target); finish()
        }
    }

    @Suppress("DEPRECATION")
    private fun showOverLockScreen() {
        // API 27 added the activity methods; older releases need the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        internal fun intent(ctx: Context): Intent =
            Intent(ctx, CheckoutAlarmActivity::class.java).apply {
                // NEW_TASK lets callers without an activity start this; SINGLE_TOP reuses a
                // running alarm screen instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION
            }
    }
}
