package sa.braritra.portal.feature.shell

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sa.braritra.portal.core.alerts.ShiftAlerts

/**
 * Refreshes the shift alerts in [scope]; any failure is ignored.
 */
internal fun refreshShiftAlerts(scope: CoroutineScope, context: Context) {
    // Returns at once; the refresh runs later in scope and its failures never reach the caller.
    scope.launch {
        try {
            ShiftAlerts.refresh(context)
        } catch (e: Throwable) {
        }
    }
}
