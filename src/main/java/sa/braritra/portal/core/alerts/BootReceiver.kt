/*
 * Reacts to boot, app-update and exact-alarm-permission broadcasts by rerunning
 * ShiftAlerts.refresh on a background coroutine. goAsync keeps the broadcast open while the shared
 * IO scope runs the refresh, which is capped at 25 seconds. finish runs in a finally block, so the
 * broadcast completes even after a timeout or an exception.
 */
package sa.braritra.portal.core.alerts

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Boot, package-replace and exact-alarm-permission recovery: refreshes the shift alerts
 * via ShiftAlerts.refresh. LOCKED_BOOT_COMPLETED is accepted but ignored.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // A null action or any other action returns without starting work.
        if (action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
        ) return

        if (action == Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            // Handled once BOOT_COMPLETED arrives.
            return
        }

        val app = context.applicationContext
        // goAsync must be called before onReceive returns. The handle it returns is finished
        // exactly once, in the finally block.
        val pending = goAsync()
        scope.launch {
            try {
                // withTimeoutOrNull cancels the refresh after 25 seconds and returns null instead
                // of throwing. An exception from refresh is not caught here; only finish is
                // guaranteed.
                withTimeoutOrNull(25_000) { ShiftAlerts.refresh(app) }
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        /**
         * SupervisorJob stops one failed launch from cancelling the scope for later broadcasts.
         * The companion scope outlives each receiver instance.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
