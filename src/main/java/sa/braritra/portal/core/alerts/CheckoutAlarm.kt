/*
 * Keeps one process-wide check-out alarm and moves it between a foreground service and a fallback
 * notification. start records an Active alarm stamped with a generation from the lifecycle and
 * dispatches it to CheckoutAlarmService. If that start is refused, fallback posts an insistent
 * notification and polls eligibility until the ring window ends. State changes run under the
 * object's monitor, and most calls check the caller's generation against both _active and the
 * lifecycle, so work from a superseded alarm is dropped. Cancellation ends in clearCancelled,
 * which drops the state, removes NOTIF_ID and, unless told not to, sends ACTION_STOP to the
 * service.
 */
package sa.braritra.portal.core.alerts

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.feature.notifications.JarPortalMessagingService

/**
 * The armed check-out alarm: a foreground-service alert with a full-screen
 * intent, falling back to a plain insistent notification when the service
 * cannot be started.
 */
object CheckoutAlarm {

    const val KIND_REMINDER = "CHECKOUT_REMINDER"
    const val KIND_FINAL = "CHECKOUT_FINAL_ALERT"
    /**
     * Sent to CheckoutAlarmService with EXTRA_GENERATION, so the service can tell which alarm a
     * start or stop belongs to.
     */
    const val ACTION_START = "sa.braritra.portal.alerts.CHECKOUT_ALARM_START"
    const val ACTION_STOP = "sa.braritra.portal.alerts.CHECKOUT_ALARM_STOP"
    const val EXTRA_GENERATION = "generation"
    /**
     * Also the base for the PendingIntent request codes NOTIF_ID+1 to NOTIF_ID+3 in notification.
     */
    const val NOTIF_ID = 47010
    /**
     * Upper bound on each wait of the fallback polling loop; the last wait is shortened to what
     * remains of the ring window.
     */
    const val POLL_MS = 20000L

    /** Default ring length when the sender doesn't state one. */
    private const val DEFAULT_SECONDS = 120

    /** Max ring length. */
    private const val MAX_SECONDS = 170

    /** Clamp a requested duration to a sane ring window. */
    fun seconds(raw: String?): Int =
        (raw?.trim()?.toIntOrNull() ?: DEFAULT_SECONDS).coerceIn(5, MAX_SECONDS)

    /**
     * endAtElapsed is on the elapsedRealtime clock, so wall-clock changes do not stretch or cut
     * the ring. inService becomes true in activate and false again in fallback.
     */
    data class Active(
        val attendanceId: String?,
        val title: String,
        val body: String,
        val endAtElapsed: Long,
        val inService: Boolean = false,
        val generation: Long,
    )

    /**
     * SupervisorJob keeps one failed watch from cancelling the scope for later ones; IO suits the
     * repository load in freshEligibility.
     */
    private val fallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * At most one polling job at a time: it is cancelled before being replaced, on restart and
     * whenever the alarm is cleared.
     */
    internal var fallbackWatch: Job? = null

    internal val lifecycle = CheckoutAlarmLifecycle()

    /** In-process state of the current alarm. */
    internal val _active = MutableStateFlow<Active?>(null)
    val active: StateFlow<Active?> = _active

    /**
     * Start the alarm for [attendanceId]. If an alarm is still ringing for the
     * same shift it is left as is; a different shift starts fresh.
     */
    @Synchronized
    fun start(
        ctx: Context,
        title: String,
        body: String,
        attendanceId: String?,
        seconds: Int,
    ) {
        val app = ctx.applicationContext
        val cur = _active.value
        // Same shift and still inside its window means no-op. Null ids compare equal, so two
        // null-id starts within the window also collapse into one.
        if (cur != null && cur.attendanceId == attendanceId &&
            SystemClock.elapsedRealtime() < cur.endAtElapsed
        ) {
            return
        }
        // A null ticket from the lifecycle ends start before any state or service is touched.
        val ticket = lifecycle.begin(attendanceId) ?: return
        fallbackWatch?.cancel()
        _active.value = Active(
            attendanceId,
            title,
            body,
            SystemClock.elapsedRealtime() + seconds * 1000L,
            generation = ticket.generation,
        )
        // stop the service still running the previous alarm
        if (cur != null) {
            // Uses the old generation, so the stop request is tied to the superseded alarm rather
            // than the new one.
            requestServiceStop(app, cur.generation)
        }
        dispatch(app, ticket.generation)
    }

    @Synchronized
    private fun dispatch(ctx: Context, generation: Long) {
        // A dispatch for a generation that is no longer current in either _active or the lifecycle
        // is ignored.
        val alarm = _active.value ?: return
        if (!lifecycle.isCurrent(generation) || alarm.generation != generation) {
            return
        }
        // An alarm whose window already passed is cancelled instead of being sent to the service.
        if (SystemClock.elapsedRealtime() >= alarm.endAtElapsed) {
            cancelGeneration(ctx, generation)
            return
        }
        val svc = Intent(ctx, CheckoutAlarmService::class.java)
            .setAction(ACTION_START)
            .putExtra(EXTRA_GENERATION, generation)
        try {
            // Can throw when the platform refuses a foreground-service start; the alarm then
            // continues as a fallback notification with the same generation.
            ContextCompat.startForegroundService(ctx, svc)
        } catch (e: Exception) {
            Log.w("CheckoutAlarm", "foreground service refused", e)
            fallback(ctx, generation)
        }
    }

    @Synchronized
    internal fun activate(generation: Long, action: (Active) -> Unit): Boolean {
        val alarm = _active.value ?: return false
        if (alarm.generation != generation || !lifecycle.activate(generation)) return false
        _active.value = alarm.copy(inService = true)
        action(alarm)
        return true
    }

    @Synchronized
    internal fun observe(
        ctx: Context,
        generation: Long,
        fresh: CheckoutAlarmRules.Eligibility,
    ): Boolean = when (lifecycle.observe(generation, fresh)) {
        CheckoutAlarmLifecycle.Observation.KEEP -> true
        CheckoutAlarmLifecycle.Observation.CANCELLED -> {
            clearCancelled(ctx, generation); false
        }
        CheckoutAlarmLifecycle.Observation.STALE -> false
    }

    @Synchronized
    internal fun fallback(ctx: Context, generation: Long) {
        val alarm = _active.value ?: return
        if (alarm.generation != generation || !lifecycle.fallback(generation)) return
        _active.value = alarm.copy(inService = false)
        // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 1
        // ms gives 1, and 0 or less cancels below.
        val remaining = ((alarm.endAtElapsed - SystemClock.elapsedRealtime() + 999) / 1000).toInt()
        if (remaining <= 0) {
            cancelGeneration(ctx, generation)
            return
        }
        fallbackWatch?.cancel()
        postFallback(ctx, alarm.title, alarm.body, remaining, generation)

        // The coroutine captures this alarm snapshot, so endAtElapsed and attendanceId stay fixed
        // for the loop's life.
        fallbackWatch = fallbackScope.launch {
            // Poll fresh eligibility until the alarm ends or is no longer eligible.
            if (!isActive) return@launch
            // Eligibility is loaded outside the lock because it suspends; only the verdict is
            // applied under the lock.
            var fresh = freshEligibility(ctx, alarm.attendanceId)
            while (isActive) {
                // Locks the same monitor as the @Synchronized methods, so checking expiry and
                // cancelling cannot interleave with start or stop. keep is true only while the
                // generation is current, the phase is FALLBACK, the window is open and observe
                // says KEEP.
                val keep = synchronized(CheckoutAlarm) {
                    lifecycle.isCurrent(generation) &&
                        lifecycle.current?.phase == CheckoutAlarmLifecycle.Phase.FALLBACK &&
                        if (SystemClock.elapsedRealtime() >= alarm.endAtElapsed) {
                            cancelGeneration(ctx, generation)
                            false
                        } else {
                            observe(ctx, generation, fresh)
                        }
                }
                if (!keep) break
                // With 7 s left the wait is 7000 ms; the next pass then sees the expiry and
                // cancels. coerceAtLeast(1) avoids a zero or negative delay.
                delay(minOf(POLL_MS, (alarm.endAtElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(1)))
                if (!isActive) break
                fresh = freshEligibility(ctx, alarm.attendanceId)
            }
        }
    }

    /**
     * Loads today's attendance through the app container. A null anywhere in the chain hands a
     * null Row to verify; otherwise the Row carries the id plus whether check-in and check-out are
     * set.
     */
    internal suspend fun freshEligibility(
        ctx: Context,
        id: String?,
    ): CheckoutAlarmRules.Eligibility = CheckoutAlarmRules.verify(id) {
        (ctx.applicationContext as? JarPortalApp)
            ?.container
            ?.attendanceRepository
            ?.loadToday()
            ?.attendance
            ?.let {
                CheckoutAlarmRules.Row(it.id, it.checkInAt != null, it.checkOutAt != null)
            }
    }

    /** Re-checks an alarm on the fallback path and hands it back to the service if allowed. */
    internal fun ensureRinging(ctx: Context) {
        val app = ctx.applicationContext
        // The snapshot is taken under the lock and only while the lifecycle is in FALLBACK; any
        // other phase returns early.
        val current = synchronized(this) {
            _active.value?.takeIf {
                lifecycle.current?.phase == CheckoutAlarmLifecycle.Phase.FALLBACK
            }
        } ?: return
        fallbackScope.launch {
            val fresh = freshEligibility(app, current.attendanceId)
            if (!isActive) return@launch
            synchronized(CheckoutAlarm) {
                // QUEUED moves the alarm back to the service under the generation the lifecycle
                // now holds. SUPPRESSED clears it, and STALE leaves everything as is.
                when (lifecycle.upgrade(current.generation, fresh)) {
                    CheckoutAlarmLifecycle.Upgrade.QUEUED -> {
                        fallbackWatch?.cancel()
                        // Without a current lifecycle entry there is no generation to adopt, so
                        // the block exits with nothing changed.
                        val owner = lifecycle.current ?: return@synchronized
                        _active.value = current.copy(inService = false, generation = owner.generation)
                        dispatch(app, owner.generation)
                    }
                    CheckoutAlarmLifecycle.Upgrade.SUPPRESSED -> clearCancelled(app, current.generation)
                    CheckoutAlarmLifecycle.Upgrade.STALE -> {}
                }
            }
        }
    }

    /** Stop the ring if the shift is already checked out. */
    @Synchronized
    fun stopIfCheckedOut(ctx: Context, attendanceId: String?, checkedOut: Boolean) {
        // A still-open shift never stops the ring. Otherwise the lifecycle picks the entry to
        // clear, and null means nothing matched.
        if (!checkedOut) return
        val cleaned = lifecycle.checkout(attendanceId) ?: return
        clearCancelled(ctx, cleaned.generation)
    }

    @Synchronized
    fun stop(ctx: Context) {
        // With no current lifecycle entry there is nothing to stop.
        val generation = lifecycle.current?.generation ?: return
        cancelGeneration(ctx, generation)
    }

    @Synchronized
    internal fun cancelGeneration(
        ctx: Context,
        generation: Long,
        notifyService: Boolean = true,
    ) {
        // Clears only when the lifecycle reports it actually cancelled that generation.
        if (lifecycle.cancel(generation) != null) clearCancelled(ctx, generation, notifyService)
    }

    private fun clearCancelled(
        ctx: Context,
        generation: Long,
        notifyService: Boolean = true,
    ) {
        // If _active already holds another generation, it and its notification are left alone.
        if (_active.value?.generation != generation) return
        fallbackWatch?.cancel()
        _active.value = null
        // Removes the fallback notification, which shares NOTIF_ID.
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
        // The running service is asked to stop separately.
        if (notifyService) requestServiceStop(ctx.applicationContext, generation)
    }

    private fun requestServiceStop(ctx: Context, generation: Long) {
        // Any failure to deliver the stop intent is swallowed, so clearing state never throws
        // here.
        runCatching {
            ctx.startService(
                Intent(ctx, CheckoutAlarmService::class.java)
                    .setAction(ACTION_STOP)
                    .putExtra(EXTRA_GENERATION, generation)
            )
        }
    }

    /** Cancels [generation] unless the alarm has moved to the fallback path. */
    @Synchronized
    internal fun serviceDestroyed(ctx: Context, generation: Long) {
        // The service is already gone, so no stop intent is sent back to it. In FALLBACK the
        // notification path owns the alarm, so it is kept.
        if (lifecycle.current?.phase != CheckoutAlarmLifecycle.Phase.FALLBACK) {
            cancelGeneration(ctx, generation, notifyService = false)
        }
    }

    internal fun canPost(ctx: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that only the
        // app-level switch counts.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /** Full-screen intent is API<34 always-on; 34+ only if the user granted USE_FULL_SCREEN_INTENT. */
    internal fun canFullScreen(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 34) return true
        val nm = ctx.getSystemService(NotificationManager::class.java)
        return nm?.canUseFullScreenIntent() == true
    }

    internal fun notification(
        ctx: Context,
        title: String,
        body: String,
        seconds: Int,
        insistent: Boolean,
        generation: Long,
    ): android.app.Notification {
        JarPortalMessagingService.ensureChannel(ctx)
        val c = ShiftAlerts.localized(ctx)
        // Distinct request codes keep the three PendingIntents from replacing one another;
        // FLAG_UPDATE_CURRENT refreshes extras such as the generation on reuse.
        val checkIn = PendingIntent.getActivity(
            ctx,
            NOTIF_ID + 1,
            AlertNotifier.mainIntent(ctx, ShiftAlerts.OPEN_CHECKIN, null),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            ctx,
            NOTIF_ID + 2,
            Intent(ctx, CheckoutAlarmService::class.java)
                .setAction(ACTION_STOP).putExtra(EXTRA_GENERATION, generation),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val takeOver = PendingIntent.getActivity(
            ctx,
            NOTIF_ID + 3,
            CheckoutAlarmActivity.intent(ctx),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val b = NotificationCompat.Builder(ctx, "jar_portal_checklist")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xFF3A1F18.toInt())
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(!insistent) // alert again on each update when insistent
            .setTimeoutAfter(seconds * 1000L) // auto-dismiss after the ring window
            .setContentIntent(checkIn)
            .addAction(0, c.getString(R.string.home_checkout_now), checkIn)
            .addAction(0, c.getString(R.string.checkout_alarm_stop), stopIntent)
        // Without this permission the notification is still posted, just without the full-screen
        // takeover.
        if (canFullScreen(ctx)) b.setFullScreenIntent(takeOver, true)
        return b.build().also {
            // repeat the alert sound until the notification is dismissed or cancelled
            if (insistent) it.flags = it.flags or android.app.Notification.FLAG_INSISTENT
        }
    }

    @Suppress("DEPRECATION")
    private fun postFallback(
        ctx: Context,
        title: String,
        body: String,
        seconds: Int,
        generation: Long,
    ) {
        // Without permission nothing is posted, but the alarm state and the polling job continue.
        if (!canPost(ctx)) return
        // A SecurityException from notify is swallowed, so fallback still starts its watch.
        try {
            NotificationManagerCompat.from(ctx).notify(
                NOTIF_ID,
                notification(ctx, title, body, seconds, insistent = true, generation = generation)
            )
        } catch (_: SecurityException) {
        }
    }
}
