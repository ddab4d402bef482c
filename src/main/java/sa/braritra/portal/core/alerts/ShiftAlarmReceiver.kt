package sa.braritra.portal.core.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.core.location.LocationResult
import sa.braritra.portal.data.repository.TodaySnapshot

/**
 * Handles the shift alert alarms:
 *
 *  - shift start: post the check-in reminder when inside a branch geofence
 *    (else a plain reminder, once per shift start), re-arming a 5-min recheck
 *    while the deadline allows it.
 *  - snooze: cancel the check-in reminder and re-arm the recheck for +5 min.
 *  - shift end / checkout poll: arm the checkout watch and alert once the
 *    employee is clearly outside every branch; otherwise poll every 10 min
 *    for up to 2 h after the shift end.
 */
class ShiftAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns; finish() must run on every
        // path, so it sits in the finally block.
        val pending = goAsync()
        scope.launch {
            try {
                // Bounded so a hung location fix can never keep the broadcast open.
                withTimeoutOrNull(45_000L) {
                    when (intent.action) {
                        "sa.braritra.portal.alerts.SHIFT_START" -> handleStart(app, intent)
                        "sa.braritra.portal.alerts.SHIFT_END" -> handleEnd(app, intent)
                        "sa.braritra.portal.alerts.CHECKOUT_POLL" -> handlePoll(app, intent)
                        ACTION_SNOOZE -> {
                            NotificationManagerCompat.from(app).cancel(47001)
                            // Snooze delays the recheck by 300_000 ms (5 min) and passes an end
                            // 60_000 ms after that fire time.
                            val fire = System.currentTimeMillis() + 300_000L
                            ShiftAlerts.scheduleStartRecheck(app, intent, fire, fire + 60_000L)
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "alarm handling failed", t)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun handleStart(ctx: Context, intent: Intent) {
        val now = System.currentTimeMillis()
        val windowEnd = intent.getLongExtra("deadline", 0L)
        val startIso = intent.getStringExtra("start_at") ?: return
        val app = ctx as? JarPortalApp ?: return
        val container = app.container ?: return
        if (runCatching { container.securePrefs.accessToken }.getOrNull().isNullOrBlank()) return

        // Already checked in → nothing to do.
        val today = loadToday(ctx)
        // Checking in clears any check-in reminder still showing, and no further recheck is armed,
        // so the chain stops here.
        if (today?.attendance?.checkInAt != null) {
            NotificationManagerCompat.from(ctx).cancel(47001)
            return
        }

        // Re-arm the next 5-min recheck while it still falls within the window.
        if (now + 300_000L <= windowEnd) {
            ShiftAlerts.scheduleStartRecheck(ctx, intent, now + 300_000L)
        }

        // The recheck above is still armed when the snapshot is null, so a failed load is retried
        // at the next recheck.
        if (today == null) return

        val geofences = ShiftAlerts.cachedGeofences(ctx)
        val fix = withTimeoutOrNull(16_000L) { container.locationProvider.currentLocation() }
        // Inside a geofence posts the full reminder; a fix outside every branch posts nothing, and
        // the next recheck tries again.
        if (fix is LocationResult.Available && geofences.isNotEmpty()) {
            if (ShiftAlerts.isInside(fix, geofences)) {
                AlertNotifier.postCheckin(ctx, intent)
            }
        } else {
            // No branches / no fix → plain reminder, once per shift start.
            val mark = "plain_reminded_" + startIso
            val sp = ShiftAlerts.prefs(ctx)
            if (!sp.getBoolean(mark, false)) {
                // The flag is set before posting, so a failure while posting cannot produce a
                // second reminder.
                sp.edit().putBoolean(mark, true).apply()
                AlertNotifier.postPlainReminder(ctx)
            }
        }
    }

    private suspend fun handleEnd(ctx: Context, intent: Intent) {
        val endIso = intent.getStringExtra("end_at") ?: return
        val endMs = ShiftAlerts.parseIso(endIso) ?: return
        val slot = intent.getIntExtra("slot", 0)
        var nameAr = intent.getStringExtra("branch_ar")
        var nameEn = intent.getStringExtra("branch_en")
        val app = ctx as? JarPortalApp ?: return
        val container = app.container ?: return
        if (runCatching { container.securePrefs.accessToken }.getOrNull().isNullOrBlank()) return

        val today = loadToday(ctx)
        val att = today?.attendance
        // Not checked in, or already checked out → nothing to alert.
        if (today != null && (att?.checkInAt == null || att.checkOutAt != null)) return

        val geofences = ShiftAlerts.cachedGeofences(ctx)
        ShiftAlerts.removeGeofences(ctx)
        ShiftAlerts.armCheckoutWatch(ctx, slot, endMs, endIso, nameAr, nameEn, geofences)

        // Without a snapshot the location check is skipped; the armed watch and later polls handle
        // the alert instead.
        if (today == null) return

        val fix = withTimeoutOrNull(16_000L) { container.locationProvider.currentLocation() }
        // Only a real fix that is clearly outside every branch alerts; anything
        // else is left to the checkout watch armed above.
        if (fix is LocationResult.Available && ShiftAlerts.isClearlyOutside(fix, geofences)) {
            // Alerts at most once per shift end; a false result means another path already posted
            // the checkout alert for this endIso.
            if (ShiftAlerts.markCheckoutAlerted(ctx, endIso)) {
                val best = ShiftAlerts.nearest(fix, geofences)
                nameAr = nameAr ?: best?.first?.nameAr
                nameEn = nameEn ?: best?.first?.nameEn
                AlertNotifier.postCheckout(ctx, endIso, nameAr, nameEn, best?.second?.toInt())
                ShiftAlerts.removeGeofences(ctx)
            }
        }
    }

    private suspend fun handlePoll(ctx: Context, intent: Intent) {
        val endIso = intent.getStringExtra("end_at") ?: return
        val endMs = ShiftAlerts.parseIso(endIso) ?: return
        val slot = intent.getIntExtra("slot", 0)
        var nameAr = intent.getStringExtra("branch_ar")
        var nameEn = intent.getStringExtra("branch_en")
        val now = System.currentTimeMillis()
        // Overtime polling ends 7_200_000 ms (2 h) after the shift end; e.g. end 17:00 means polls
        // after 19:00 stop here.
        if (now > endMs + 7_200_000L) return // stop after ~2 h of overtime
        val app = ctx as? JarPortalApp ?: return
        val container = app.container ?: return

        val today = loadToday(ctx)
        val att = today?.attendance
        if (today != null && (att?.checkInAt == null || att.checkOutAt != null)) return // done

        val geofences = ShiftAlerts.cachedGeofences(ctx)
        // No snapshot means no location request; the null fix then falls through to rescheduling
        // the poll.
        val fix = if (today == null) null
            else withTimeoutOrNull(16_000L) { container.locationProvider.currentLocation() }
        // A missing or failed fix never alerts.
        if (fix is LocationResult.Available && ShiftAlerts.isClearlyOutside(fix, geofences)) {
            if (ShiftAlerts.markCheckoutAlerted(ctx, endIso)) {
                val best = ShiftAlerts.nearest(fix, geofences)
                nameAr = nameAr ?: best?.first?.nameAr
                nameEn = nameEn ?: best?.first?.nameEn
                AlertNotifier.postCheckout(ctx, endIso, nameAr, nameEn, best?.second?.toInt())
            }
            return
        }
        // Not clearly outside yet → poll again while within the 2 h limit.
        if (now + 600_000L <= endMs + 7_200_000L) {
            ShiftAlerts.schedulePoll(ctx, slot, endIso, nameAr, nameEn, now + 600_000L)
        }
    }

    companion object {
        const val ACTION_SNOOZE = "sa.braritra.portal.alerts.SNOOZE"
        private const val TAG = "ShiftAlarmReceiver"

        /**
         * SupervisorJob keeps one failed alarm from cancelling the scope for the alarms after it.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        internal suspend fun loadToday(ctx: Context): TodaySnapshot? {
            val app = ctx.applicationContext as? JarPortalApp ?: return null
            val container = app.container ?: return null
            // A null result here means the load timed out after 12 s, and the callers handle it
            // the same as a failed load.
            return withTimeoutOrNull(12_000L) { container.attendanceRepository.loadToday() }
        }
    }
}
