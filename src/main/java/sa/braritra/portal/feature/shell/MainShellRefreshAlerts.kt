package sa.braritra.portal.feature.shell

import android.content.Context
import sa.braritra.portal.core.alerts.ShiftAlerts

/**
 * Catches Throwable, so no failure from the refresh reaches the launching coroutine.
 */
internal suspend fun mainShellRefreshAlerts(context: Context) {
    // Best-effort: any failure while refreshing is ignored.
    try {
        ShiftAlerts.refresh(context)
    } catch (e: Throwable) {
    }
}
