/*
 * Runs the ringing side of the checkout alarm. A start command whose generation
 * CheckoutAlarm.activate accepts puts the service in the foreground, loops the alarm ringtone and
 * vibration, and schedules a cancel for the moment the alarm's end time passes. A stop command
 * cancels that generation and stops the service, but only if it matches the current generation or
 * comes before any start. However the service ends, onDestroy silences it and reports the
 * generation back to CheckoutAlarm.
 */
package sa.braritra.portal.core.alerts

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.ServiceCompat

/**
 * The short foreground service that rings the checkout alarm of [CheckoutAlarm] until it is stopped,
 * the shift is checked out or its time is up.
 */
class CheckoutAlarmService : Service() {

    /**
     * Holds -1 until a start succeeds, so a stop that arrives before any start still stops the
     * service.
     */
    private var generation = -1L
    private var ringtone: Ringtone? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or a missing extra gives -1.
        val gen = intent?.getLongExtra(CheckoutAlarm.EXTRA_GENERATION, -1L) ?: -1L
        when (intent?.action) {
            CheckoutAlarm.ACTION_START -> {
                val started = CheckoutAlarm.activate(gen) { alarm ->
                    val msLeft = alarm.endAtElapsed - SystemClock.elapsedRealtime()
                    // The seconds left round up, so 1001 ms shows as 2 and the countdown doesn't
                    // read 0 while time remains.
                    val notification = CheckoutAlarm.notification(this, alarm.title, alarm.body, ((msLeft + 999) / 1000).toInt(), insistent = false, gen)
                    // On API 34 and later the service starts as a short service; below that no
                    // type is passed.
                    ServiceCompat.startForeground(
                        this, CheckoutAlarm.NOTIF_ID, notification,
                        if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE else 0,
                    )
                    generation = gen
                    ring()
                    // Clears the timer of any earlier start, so only the newest generation's end
                    // stays scheduled.
                    handler.removeCallbacksAndMessages(null)
                    // The delay is clamped at 0, so an alarm already past its end is cancelled at
                    // once.
                    handler.postDelayed({ CheckoutAlarm.cancelGeneration(this, gen) }, msLeft.coerceAtLeast(0))
                }
                if (!started) CheckoutAlarm.fallback(this, gen)
            }
            // A stop for an older generation is ignored, so it can't end a newer alarm.
            CheckoutAlarm.ACTION_STOP -> if (gen == generation || generation == -1L) {
                CheckoutAlarm.cancelGeneration(this, gen, notifyService = false)
                stopSelf()
            }
        }
        // Not sticky: if the system kills the service, it isn't restarted with a null intent.
        return START_NOT_STICKY
    }

    /** The short-service time is up: the alarm ends with it. */
    override fun onTimeout(startId: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        ringtone?.stop()
        getSystemService(Vibrator::class.java)?.cancel()
        // The generation is reported only when a start set it.
        if (generation >= 0) CheckoutAlarm.serviceDestroyed(this, generation)
        super.onDestroy()
    }

    private fun ring() {
        ringtone?.stop()
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
            audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            // Looping needs API 28; below that the ringtone plays once while the vibration keeps
            // repeating.
            if (Build.VERSION.SDK_INT >= 28) isLooping = true
            play()
        }
        // The pattern waits 0 ms, vibrates 800 ms and pauses 600 ms, and repeat index 0 loops it
        // until cancel.
        getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
    }
}
