package sa.braritra.portal.core.alerts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import sa.braritra.portal.core.location.LocationResult

/**
 * Handles geofence exit transitions around the shift end and posts a check-out alert while the
 * user is still checked in, attributing it to the fence nearest the triggering location if known.
 */
class GeofenceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // A malformed intent or an error event is dropped silently.
        val event = runCatching { GeofencingEvent.fromIntent(intent) }.getOrNull() ?: return
        if (event.hasError()) return
        if (event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) return   // check-out = left fence

        val watch = ShiftAlerts.watchInfo(app) ?: return
        // With no watch or an unparsable end time there is no window to test against, so the exit
        // is ignored.
        val shiftEndMs = ShiftAlerts.parseIso(watch.endIso) ?: return
        val now = System.currentTimeMillis()
        // Only treat the exit as a check-out inside [end − 1 min, end + 2 h].
        if (now < shiftEndMs - 60_000L ||
            now > shiftEndMs + 7_200_000L) return

        val trigger: Location? = event.triggeringLocation
        val pending = goAsync()
        scope.launch {
            try {
                withTimeoutOrNull(30_000) {
                    // A null day from loadToday means no fresh attendance data, so nothing is
                    // posted and the fences stay.
                    val today = ShiftAlarmReceiver.loadToday(app) ?: return@withTimeoutOrNull
                    val att = today.attendance
                    // Still checked in & not yet out → this exit is a check-out.
                    if (att?.checkInAt == null || att.checkOutAt != null) {
                        // Not checked in, or already out: the fences have no purpose, so they are
                        // removed.
                        ShiftAlerts.removeGeofences(app)
                        return@withTimeoutOrNull
                    }
                    // Only alert once per shift end.
                    if (!ShiftAlerts.markCheckoutAlerted(app, watch.endIso)) return@withTimeoutOrNull
                    // Nearest cached fence to the triggering location, when the event carries one.
                    val fences = ShiftAlerts.cachedGeofences(app)
                    // Without a triggering location nearest stays null and the alert carries no
                    // distance.
                    val nearest = trigger?.let {
                        ShiftAlerts.nearest(LocationResult.Available(it.latitude, it.longitude, it.accuracy.toDouble(), false), fences)
                    }
                    // Branch names from the watch win over the nearest fence; the distance is
                    // truncated to whole metres.
                    AlertNotifier.postCheckout(app, watch.endIso,
                        watch.branchAr ?: nearest?.first?.nameAr,
                        watch.branchEn ?: nearest?.first?.nameEn,
                        nearest?.second?.toInt())
                    ShiftAlerts.removeGeofences(app)   // leaving the fence confirms the out; stand down
                }
            } catch (t: Throwable) {
                // Failures are logged, not rethrown, so finish in the finally block still runs.
                Log.w("GeofenceReceiver", "exit handling failed", t)
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
