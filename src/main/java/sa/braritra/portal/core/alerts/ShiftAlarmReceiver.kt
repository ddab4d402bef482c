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
                        ShiftAlerts.ACTION_START -> handleStart(app, intent)
                        ShiftAlerts.ACTION_END -> handleEnd(app, intent)
                        ShiftAlerts.ACTION_CHECKOUT_POLL -> handlePoll(app, intent)
                        ACTION_SNOOZE -> {
                            NotificationManagerCompat.from(app).cancel(ShiftAlerts.NOTIF_CHECKIN)
                            // Snooze delays the recheck by RECHECK_MS (5 min) and passes an end
                            // 60_000 ms after that fire time.
                            val fire = System.currentTimeMillis() + ShiftAlerts.RECHECK_MS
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
        val windowEnd = intent.getLongExtra(ShiftAlerts.EXTRA_DEADLINE, 0L)
        val startIso = intent.getStringExtra(ShiftAlerts.EXTRA_START_AT) ?: return
        val app = ctx as? JarPortalApp ?: return
        val container = app.container
        if (runCatching { container.securePrefs.accessToken }.getOrNull().isNullOrBlank()) return

        // Already checked in → nothing to do.
        val today = loadToday(ctx)
        // Checking in clears any check-in reminder still showing, and no further recheck is armed,
        // so the chain stops here.
        if (today?.attendance?.checkInAt != null) {
            NotificationManagerCompat.from(ctx).cancel(ShiftAlerts.NOTIF_CHECKIN)
            return
        }

        // Re-arm the next 5-min recheck while it still falls within the window.
        if (now + ShiftAlerts.RECHECK_MS <= windowEnd) {
            ShiftAlerts.scheduleStartRecheck(ctx, intent, now + ShiftAlerts.RECHECK_MS)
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
        val endIso = intent.getStringExtra(ShiftAlerts.EXTRA_END_AT) ?: return
        val endMs = ShiftAlerts.parseIso(endIso) ?: return
        val slot = intent.getIntExtra(ShiftAlerts.EXTRA_SLOT, 0)
        var nameAr = intent.getStringExtra(ShiftAlerts.EXTRA_BRANCH_AR)
        var nameEn = intent.getStringExtra(ShiftAlerts.EXTRA_BRANCH_EN)
        val app = ctx as? JarPortalApp ?: return
        val container = app.container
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
        val endIso = intent.getStringExtra(ShiftAlerts.EXTRA_END_AT) ?: return
        val endMs = ShiftAlerts.parseIso(endIso) ?: return
        val slot = intent.getIntExtra(ShiftAlerts.EXTRA_SLOT, 0)
        var nameAr = intent.getStringExtra(ShiftAlerts.EXTRA_BRANCH_AR)
        var nameEn = intent.getStringExtra(ShiftAlerts.EXTRA_BRANCH_EN)
        val now = System.currentTimeMillis()
        // Overtime polling ends END_WINDOW_MS (2 h) after the shift end; e.g. end 17:00 means polls
        // after 19:00 stop here.
        if (now > endMs + ShiftAlerts.END_WINDOW_MS) return // stop after ~2 h of overtime
        val app = ctx as? JarPortalApp ?: return
        val container = app.container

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
        if (now + ShiftAlerts.POLL_MS <= endMs + ShiftAlerts.END_WINDOW_MS) {
            ShiftAlerts.schedulePoll(ctx, slot, endIso, nameAr, nameEn, now + ShiftAlerts.POLL_MS)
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
            val container = app.container
            // A null result here means the load timed out after 12 s, and the callers handle it
            // the same as a failed load.
            return withTimeoutOrNull(12_000L) { container.attendanceRepository.loadToday() }
        }
    }
}
