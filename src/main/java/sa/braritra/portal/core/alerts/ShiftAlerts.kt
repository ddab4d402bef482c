/*
 * Schedules shift-attendance reminders from a shift week that refresh fetches, or reads from the
 * shared-preferences cache, and passes to schedule. schedule clears every alarm it may have set,
 * then arms wake-up broadcasts to ShiftAlarmReceiver under request codes of a base plus a slot
 * index. For a checked-in shift already past its end, it registers exit geofences delivered to
 * GeofenceReceiver or, when that fails, a checkout poll alarm. The internal helpers let receivers
 * re-arm start alarms, schedule polls, read the stored watch target and suppress repeat checkout
 * alerts through the same preferences file. The remaining helpers resolve the app language and the
 * user's first name, and measure great-circle distance to the fences.
 */
package sa.braritra.portal.core.alerts

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.time.Instant
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.Json
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.i18n.LocaleManager
import sa.braritra.portal.core.i18n.LocalePrefs
import sa.braritra.portal.core.location.LocationResult
import sa.braritra.portal.data.model.GeofenceDto
import sa.braritra.portal.data.model.ShiftDayDto
import sa.braritra.portal.data.model.ShiftWeekResponse

/**
 * Shift-attendance alerts: exact alarms for the check-in window and the
 * planned shift end, plus a geofence exit watch (with a poll fallback) for a
 * checked-in shift that has ended without a checkout. Everything is
 * (re)scheduled from the fresh or cached shift week, which also carries the
 * branch geofences.
 */
object ShiftAlerts {

    const val CHANNEL_ATTENDANCE = "jar_attendance_alert"
    const val CHANNEL_VIOLATION = "jar_hr_violation"

    // Fixed notification ids.
    const val NOTIF_CHECKIN = 47001
    const val NOTIF_CHECKOUT = 47002

    // Tap-intent extra and its targets.
    const val EXTRA_OPEN = "open"
    const val OPEN_CHECKIN = "checkin"
    const val OPEN_EXCUSE_CHECKOUT = "excuse_checkout"

    // Receiver extras / actions (see ShiftAlarmReceiver).
    const val ACTION_START = "sa.braritra.portal.alerts.SHIFT_START"
    const val ACTION_END = "sa.braritra.portal.alerts.SHIFT_END"
    const val ACTION_CHECKOUT_POLL = "sa.braritra.portal.alerts.CHECKOUT_POLL"
    const val EXTRA_SLOT = "slot"
    const val EXTRA_START_AT = "start_at"
    const val EXTRA_END_AT = "end_at"
    const val EXTRA_BRANCH_AR = "branch_ar"
    const val EXTRA_BRANCH_EN = "branch_en"
    const val EXTRA_DEADLINE = "deadline"
    const val EXTRA_SHIFT_END_AT = "shift_end_at"

    // At most MAX_SLOTS shifts starting within the next two days are scheduled.
    private const val MAX_SLOTS = 4
    /**
     * Length of the check-in window after a shift start. A shift starting at 08:00 gets a deadline
     * of 08:30.
     */
    const val START_WINDOW_MS = 30L * 60_000
    /**
     * A shift stays schedulable until this long after its end, and the geofences expire at that
     * point too. A shift ending at 17:00 is kept until 19:00.
     */
    const val END_WINDOW_MS = 2L * 60 * 60_000

    // Re-arm interval for the start alarm.
    const val RECHECK_MS = 5L * 60_000
    // Checkout poll interval.
    const val POLL_MS = 10L * 60_000

    /**
     * Each alarm kind uses base + slot with slot 0 to 3, so the ranges 4700–4703, 4800–4803 and
     * 4900–4903 never collide. cancelAll rebuilds exactly these codes.
     */
    private const val RC_START = 4700
    private const val RC_END = 4800
    private const val RC_POLL = 4900
    private const val RC_GEOFENCE = 4999

    private const val PREFS = "jar_shift_alerts"
    private const val K_WEEK = "week_json"
    private const val K_GEOFENCE_END = "geofence_end_at"
    private const val K_GEOFENCE_BRANCH_AR = "geofence_branch_ar"
    private const val K_GEOFENCE_BRANCH_EN = "geofence_branch_en"
    /**
     * Holds only the single most recently alerted shift-end string, not a history.
     */
    private const val K_ALERTED_END = "checkout_alerted_end"

    /**
     * ignoreUnknownKeys lets responses and cached copies with extra fields still decode.
     * encodeDefaults writes default-valued fields, so the cached week decodes back to the same
     * values.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------

    /**
     * Fetches the shift week (falling back to the cached one) and
     * reschedules everything; clears all alarms and geofences when signed out.
     */
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) {
        // Only the application context can be a JarPortalApp. If it is not one, the cast yields
        // null and refresh returns without touching alarms.
        val ctx = context.applicationContext
        runCatching {
            val container = (ctx as? JarPortalApp)?.container ?: return@runCatching
            // A blank token, or a read that throws, counts as signed out. Every alarm and the
            // geofence registration are removed and nothing is rescheduled.
            if (runCatching { container.securePrefs.accessToken }.getOrNull().isNullOrBlank()) {
                cancelAll(ctx)
                removeGeofences(ctx)
                return@runCatching
            }
            // A timeout after 20 s and a failed result both give null, which makes the code fall
            // back to the cached week.
            val fresh = withTimeoutOrNull(20_000) { container.hrV2Repository.shiftWeek().getOrNull() }
            if (fresh != null) {
                // Only a successful fetch overwrites the cache, so a failed fetch never erases the
                // last good week.
                prefs(ctx).edit().putString(K_WEEK, json.encodeToString(ShiftWeekResponse.serializer(), fresh)).apply()
            }
            // With neither a fresh nor a readable cached week, schedule is never reached, and the
            // alarms already set stay as they were.
            val week = fresh ?: cachedWeek(ctx) ?: return@runCatching
            schedule(ctx, week)
        }.onFailure { Log.w(TAG, "refresh failed", it) }
        // Makes the function return Unit instead of the Result produced by runCatching.
        Unit
    }

    /**
     * Creates the alert channels if they don't exist yet. A channel's name,
     * sound and vibration can't be changed once it has been created.
     */
    fun channels(context: Context) {
        // Wrapping in the app language means the channel names shown in system settings use
        // whatever language was active when the channel was first created.
        val ctx = localized(context)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ATTENDANCE) == null) {
            NotificationChannel(
                CHANNEL_ATTENDANCE,
                ctx.getString(R.string.alert_channel_attendance_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = ctx.getString(R.string.alert_channel_attendance_desc)
                enableLights(true)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 900)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Uses the default alarm sound, or the notification sound on devices without one.
                // Alarm-usage attributes make it play as an alarm rather than a plain
                // notification.
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                setSound(uri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            }.also(nm::createNotificationChannel)
        }
        // The violation channel gets no custom sound or pattern, so it uses the system defaults
        // for a high-importance channel.
        if (nm.getNotificationChannel(CHANNEL_VIOLATION) == null) {
            NotificationChannel(
                CHANNEL_VIOLATION,
                ctx.getString(R.string.alert_channel_violation_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = ctx.getString(R.string.alert_channel_violation_desc)
                enableLights(true)
                enableVibration(true)
            }.also(nm::createNotificationChannel)
        }
    }

    // ---------------------------------------------------------------------
    // Scheduling
    // ---------------------------------------------------------------------

    private suspend fun schedule(ctx: Context, week: ShiftWeekResponse) {
        // Clearing first matters because the new shift list may be shorter. Without it, alarms in
        // slots no longer used would still fire.
        cancelAll(ctx)
        val now = System.currentTimeMillis()
        // Example with now at 10:00: a shift from 06:00 to 09:00 is kept, since 09:00 + 2 h >
        // 10:00. A shift starting 50 h from now is dropped by the horizon. Days with unparsable
        // times are skipped.
        val shifts = week.days.asSequence()
            .filter { it.kind == "shift" }
            .mapNotNull { d ->
                val s = parseIso(d.startAt) ?: return@mapNotNull null
                val e = parseIso(d.endAt) ?: return@mapNotNull null
                Triple(d, s, e)
            }
            .filter { (_, _, end) -> end + END_WINDOW_MS > now } // not already ended out-of-window
            .filter { (_, s, _) -> s < now + 48L * 60 * 60_000 } // 2-day horizon
            .sortedBy { it.second }
            .take(MAX_SLOTS)
            .toList()

        // Holds the first shift, in start order, that is checked in, not checked out and past its
        // end.
        var checkoutTarget: Triple<ShiftDayDto, Long, Long>? = null
        // A slot is the shift's position in this sorted list, so one shift can move to another
        // slot after a refresh. Its old request code is then either overwritten or cleared by
        // cancelAll.
        shifts.forEachIndexed { slot, (day, startAt, endAt) ->
            // Check-in reminder.
            if (!day.checkedIn) {
                // The !! below cannot fail here, because parseIso returned a value only for
                // non-null strings.
                val deadline = startAt + START_WINDOW_MS
                // Start in the future: alarm at the start. Inside the window: alarm in one minute.
                // Past the deadline: no alarm. With a start of 08:00 and now at 08:10, it fires at
                // 08:11 with deadline 08:30. At 08:40 nothing is set.
                if (startAt > now) {
                    setAlarm(
                        ctx,
                        startIntent(ctx, slot, day.startAt!!, day.endAt!!, day.branch, day.branchEn, deadline),
                        startAt,
                        RC_START + slot,
                    )
                } else if (now < deadline) {
                    // Already inside the check-in window; fire in a minute.
                    setAlarm(
                        ctx,
                        startIntent(ctx, slot, day.startAt!!, day.endAt!!, day.branch, day.branchEn, deadline),
                        now + 60_000,
                        RC_START + slot,
                    )
                }
            }
            // Checkout: an alarm at the planned end, or the geofence watch once it has passed.
            if (!day.checkedOut) {
                // End still ahead: alarm at the end. End passed and checked in: candidate for the
                // exit watch. End passed and never checked in: nothing.
                if (endAt > now) {
                    setAlarm(
                        ctx,
                        endIntent(ctx, ACTION_END, slot, day.endAt!!, day.branch, day.branchEn),
                        endAt,
                        RC_END + slot,
                    )
                } else if (day.checkedIn) {
                    // Only the earliest such shift is watched, because there is a single geofence
                    // registration and a single stored watch target.
                    if (checkoutTarget == null) checkoutTarget = Triple(day, startAt, endAt)
                }
            }
        }

        // The geofence watch targets the first checked-in shift that has
        // ended without a checkout.
        removeGeofences(ctx)
        // Geofences were removed just above and polls by cancelAll, so without a target no
        // checkout watch remains.
        checkoutTarget?.let { (day, _, endAt) ->
            val slot = slotOf(shifts, day)
            armCheckoutWatch(
                ctx,
                slot,
                endAt,
                day.endAt!!,
                day.branch,
                day.branchEn,
                week.geofences,
            )
        }
    }

    /**
     * Compares by identity, so it finds the exact object from the list even if two days hold equal
     * data. A miss falls back to slot 0.
     */
    private fun slotOf(list: List<Triple<ShiftDayDto, Long, Long>>, d: ShiftDayDto): Int =
        list.indexOfFirst { it.first === d }.coerceAtLeast(0)

    /**
     * Carries the ISO times, branch names and deadline, so the start alarm can be rebuilt later
     * from the intent alone without the shift week.
     */
    internal fun startIntent(
        ctx: Context,
        slot: Int,
        startIso: String,
        endIso: String,
        branchAr: String?,
        branchEn: String?,
        deadline: Long,
    ): Intent = Intent(ctx, ShiftAlarmReceiver::class.java)
        .setAction(ACTION_START)
        .putExtra(EXTRA_SLOT, slot)
        .putExtra(EXTRA_START_AT, startIso)
        .putExtra(EXTRA_END_AT, endIso)
        .putExtra(EXTRA_BRANCH_AR, branchAr)
        .putExtra(EXTRA_BRANCH_EN, branchEn)
        .putExtra(EXTRA_DEADLINE, deadline)

    /**
     * Shared by the end alarm and the checkout poll, which differ only in action. Neither carries
     * a start time or a deadline.
     */
    internal fun endIntent(
        ctx: Context,
        action: String,
        slot: Int,
        endIso: String,
        branchAr: String?,
        branchEn: String?,
    ): Intent = Intent(ctx, ShiftAlarmReceiver::class.java)
        .setAction(action)
        .putExtra(EXTRA_SLOT, slot)
        .putExtra(EXTRA_END_AT, endIso)
        .putExtra(EXTRA_BRANCH_AR, branchAr)
        .putExtra(EXTRA_BRANCH_EN, branchEn)

    /** Re-arms the start alarm of the same slot at [atMs], optionally extending its deadline. */
    internal fun scheduleStartRecheck(ctx: Context, src: Intent, atMs: Long, extendDeadlineTo: Long? = null) {
        // A missing slot extra falls back to slot 0.
        val slot = src.getIntExtra(EXTRA_SLOT, 0)
        // The deadline can only grow. The result is the larger of the stored and requested values,
        // and 0 when both are absent.
        val deadline = maxOf(src.getLongExtra(EXTRA_DEADLINE, 0L), extendDeadlineTo ?: 0L)
        // If either ISO extra is missing, the method returns without setting any alarm.
        val t = startIntent(
            ctx,
            slot,
            src.getStringExtra(EXTRA_START_AT) ?: return,
            src.getStringExtra(EXTRA_END_AT) ?: return,
            src.getStringExtra(EXTRA_BRANCH_AR),
            src.getStringExtra(EXTRA_BRANCH_EN),
            deadline,
        )
        // Reuses the slot's start request code, so this replaces any pending start alarm for that
        // slot instead of adding a second one.
        setAlarm(ctx, t, atMs, RC_START + slot)
    }

    /** Checkout poll alarm, the fallback when the geofence watch can't be armed. */
    internal fun schedulePoll(ctx: Context, slot: Int, endIso: String, branchAr: String?, branchEn: String?, atMs: Long) {
        val t = endIntent(ctx, ACTION_CHECKOUT_POLL, slot, endIso, branchAr, branchEn)
        // Poll request codes are separate from end codes, so a pending poll and an end alarm for
        // the same slot do not replace each other.
        setAlarm(ctx, t, atMs, RC_POLL + slot)
    }

    private fun setAlarm(ctx: Context, intent: Intent, atMs: Long, requestCode: Int) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // With the same request code and action, FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent. Setting the alarm again then moves it instead of duplicating it.
        val pi = PendingIntent.getBroadcast(
            ctx,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            // Without exact-alarm permission, the allow-while-idle alarm may be delivered later
            // than atMs.
            if (canExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        } catch (e: SecurityException) {
            // If the exact call is refused, the inexact call is tried instead. A failure there is
            // silently dropped, and no alarm is set.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi) }
        }
    }

    /** Exact alarms need the app's permission from API 31 on. */
    fun canExact(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true
        } else true

    private fun cancelAll(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Intents are rebuilt with only component and action. PendingIntent matching ignores
        // extras, so these match the ones setAlarm created under the same request codes.
        // FLAG_NO_CREATE returns null when none exists.
        listOf(ACTION_START to RC_START, ACTION_END to RC_END, ACTION_CHECKOUT_POLL to RC_POLL)
            .forEach { (action, base) ->
                repeat(MAX_SLOTS) { slot ->
                    val i = Intent(ctx, ShiftAlarmReceiver::class.java).setAction(action)
                    val pi = PendingIntent.getBroadcast(
                        ctx,
                        base + slot,
                        i,
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                    )
                    // Cancelling the PendingIntent as well as the alarm means a later
                    // FLAG_NO_CREATE lookup no longer finds it.
                    if (pi != null) { am.cancel(pi); pi.cancel() }
                }
            }
    }

    // ---------------------------------------------------------------------
    // Geofence watch
    // ---------------------------------------------------------------------

    /**
     * Registers exit geofences for the branches, valid until two hours after
     * the shift end. Falls back to the poll when gms/permission can't deliver.
     */
    internal suspend fun armCheckoutWatch(
        ctx: Context,
        slot: Int,
        endAt: Long,
        endIso: String,
        branchAr: String?,
        branchEn: String?,
        geofences: List<GeofenceDto>,
    ) {
        val expiresAt = endAt + END_WINDOW_MS
        val now = System.currentTimeMillis()
        // Returns before storing the target or scheduling a poll, so an expired shift leaves no
        // watch at all.
        if (expiresAt <= now) return // nothing left to watch

        // The target is stored before registration, so watchInfo can supply it to either the
        // geofence path or the poll fallback.
        prefs(ctx).edit()
            .putString(K_GEOFENCE_END, endIso)
            .putString(K_GEOFENCE_BRANCH_AR, branchAr)
            .putString(K_GEOFENCE_BRANCH_EN, branchEn)
            .apply()

        var armed = false
        // Geofences are tried only when fences exist, fine location is granted and Play services
        // is available. Otherwise the poll is used.
        if (geofences.isNotEmpty() && hasFineLocation(ctx) && gmsAvailable(ctx)) {
            runCatching {
                val client = LocationServices.getGeofencingClient(ctx)
                // At most 90 fences are registered, and radii below 100 m are raised to 100 m. A
                // 40 m fence is registered as 100 m.
                val fences = geofences.take(90).map { g ->
                    Geofence.Builder()
                        .setRequestId(g.id)
                        .setCircularRegion(g.lat, g.lng, g.radiusM.toFloat().coerceAtLeast(100f))
                        .setExpirationDuration(expiresAt - now)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        // Minute-grade responsiveness is enough for an exit.
                        .setNotificationResponsiveness(60_000)
                        .build()
                }
                // An initial trigger of 0 fires nothing at registration. Only a later exit
                // crossing delivers an event.
                val req = GeofencingRequest.Builder()
                    .setInitialTrigger(0)
                    .addGeofences(fences)
                    .build()
                // A registration still pending after 10 s throws, so the poll below takes over.
                withTimeout(10_000) {
                    client.addGeofences(req, geofencePendingIntent(ctx)).await()
                }
            }.onSuccess { armed = true }
                .onFailure { Log.w(TAG, "geofence registration failed", it) }
        }
        // Example: with an end of 17:00 and now at 17:30, the first poll is at 17:31 + 10 min =
        // 17:41. With an end of 18:00 and now at 17:00, it is at 18:10.
        if (!armed) {
            // First poll one interval after the later of the shift end and a minute from now.
            schedulePoll(ctx, slot, endIso, branchAr, branchEn, maxOf(now + 60_000, endAt) + POLL_MS)
        }
    }

    internal fun removeGeofences(ctx: Context) {
        // Without Play services nothing was registered. A failure to remove is ignored.
        if (!gmsAvailable(ctx)) return
        runCatching { LocationServices.getGeofencingClient(ctx).removeGeofences(geofencePendingIntent(ctx)) }
    }

    internal fun geofencePendingIntent(ctx: Context): PendingIntent {
        val i = Intent(ctx, GeofenceReceiver::class.java)
        // Play services fills event data into the broadcast, which needs FLAG_MUTABLE from API 31.
        // Registration and removal build the same intent and request code, so they refer to the
        // same registration.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        return PendingIntent.getBroadcast(ctx, RC_GEOFENCE, i, flags)
    }

    /**
     * Returns null only when no target was ever stored. armCheckoutWatch overwrites the stored
     * values but never clears them.
     */
    internal fun watchInfo(ctx: Context): WatchInfo? {
        val p = prefs(ctx)
        val end = p.getString(K_GEOFENCE_END, null) ?: return null
        return WatchInfo(end, p.getString(K_GEOFENCE_BRANCH_AR, null), p.getString(K_GEOFENCE_BRANCH_EN, null))
    }

    data class WatchInfo(val endIso: String, val branchAr: String?, val branchEn: String?)

    /** Returns true only the first time it is called for a given shift end. */
    internal fun markCheckoutAlerted(ctx: Context, endIso: String): Boolean {
        val p = prefs(ctx)
        /**
         * Only the last alerted end is remembered. A repeated call for the same end returns false,
         * while any different end string returns true and replaces it.
         */
        if (p.getString(K_ALERTED_END, null) == endIso) return false
        p.edit().putString(K_ALERTED_END, endIso).apply()
        return true
    }

    // ---------------------------------------------------------------------
    // Shared helpers
    // ---------------------------------------------------------------------

    internal fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    internal fun cachedWeek(ctx: Context): ShiftWeekResponse? =
        prefs(ctx).getString(K_WEEK, null)?.let {
            // A cached string that no longer decodes gives null, not an exception.
            runCatching { json.decodeFromString(ShiftWeekResponse.serializer(), it) }.getOrNull()
        }

    internal fun cachedGeofences(ctx: Context): List<GeofenceDto> = cachedWeek(ctx)?.geofences ?: emptyList()

    /**
     * Null input, or a string that Instant.parse rejects, such as one without a zone designator,
     * gives null.
     */
    internal fun parseIso(s: String?): Long? = s?.let {
        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
    }

    internal fun hasFineLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Any exception while checking counts as unavailable.
     */
    internal fun gmsAvailable(ctx: Context): Boolean = runCatching {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) ==
            ConnectionResult.SUCCESS
    }.getOrDefault(false)

    /** App language ("ar" or "en"): persisted choice, then the locale manager, then the system locale. */
    internal fun language(ctx: Context): String {
        // Only the locale-manager result is checked for blank. A value read from LocalePrefs is
        // used as it is.
        val tag = runCatching { LocalePrefs.read(ctx) }.getOrNull()
            ?: runCatching { LocaleManager.current(ctx) }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: (
                ctx.resources.configuration.locales.get(0)?.language
                    ?: Locale.getDefault().language
                )
        // Any tag not starting with "ar" becomes "en", so "fr" maps to "en".
        return if (tag.startsWith("ar")) "ar" else "en"
    }

    /** Context localized to the persisted app language. */
    internal fun localized(ctx: Context): Context = LocaleManager.wrapContext(ctx.applicationContext)

    internal fun firstName(ctx: Context): String {
        val full = runCatching {
            (ctx.applicationContext as? JarPortalApp)?.container?.securePrefs?.userName
        }.getOrNull().orEmpty().trim()
        // An empty or missing name gives an empty string, because splitting "" yields a single
        // empty element.
        return full.split(Regex("\\s+")).firstOrNull().orEmpty()
    }

    // Pure-function helpers.

    internal fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Haversine distance in metres on a sphere of the Earth's mean radius.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        // Capping a at 1.0 keeps rounding error from pushing sqrt past asin's domain for
        // near-antipodal points.
        return 2 * r * asin(sqrt(min(1.0, a)))
    }

    /** Nearest fence + distance to its circle center. */
    internal fun nearest(loc: LocationResult.Available, fences: List<GeofenceDto>): Pair<GeofenceDto, Double>? =
        fences.map { it to distanceM(loc.lat, loc.lng, it.lat, it.lng) }.minByOrNull { it.second }

    /**
     * Inside = within (radius + accuracy slack). Outside = clearly beyond
     * (radius + accuracy + 50 m) — the asymmetric slack keeps GPS wobble
     * from reading as an exit.
     */
    internal fun isInside(loc: LocationResult.Available, fences: List<GeofenceDto>): Boolean {
        // Missing accuracy counts as 0, and accuracy is capped at 150 m. With a 100 m radius and
        // 30 m accuracy, anything within 130 m of any fence centre is inside.
        val acc = (loc.accuracy ?: 0.0).coerceIn(0.0, 150.0)
        return fences.any { distanceM(loc.lat, loc.lng, it.lat, it.lng) <= it.radiusM + acc }
    }

    internal fun isClearlyOutside(loc: LocationResult.Available, fences: List<GeofenceDto>): Boolean {
        val acc = (loc.accuracy ?: 0.0).coerceIn(0.0, 150.0)
        // An empty fence list is never clearly outside, so no exit is reported without fences.
        if (fences.isEmpty()) return false
        // With a 100 m radius and 30 m accuracy, clearly outside means beyond 180 m from every
        // fence. Between 130 m and 180 m, a point is neither inside nor clearly outside.
        return fences.all { distanceM(loc.lat, loc.lng, it.lat, it.lng) > it.radiusM + acc + 50 }
    }

    private const val TAG = "ShiftAlerts"
}
