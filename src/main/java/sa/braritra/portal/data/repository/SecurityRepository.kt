/*
 * Sends security events to the mobile API without blocking the caller: each report method launches
 * its own coroutine on an IO-dispatched scope owned by this instance and returns at once. Callers
 * never receive a result or an exception.
 */
package sa.braritra.portal.data.repository

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.SecurityEventKind
import sa.braritra.portal.data.model.SecurityEventRequest

class SecurityRepository(private val api: MobileApi) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later reports still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun reportSectionView(section: String) {
        scope.launch {
            // runCatching turns any API failure into a logged warning rather than an exception
            // escaping the coroutine.
            runCatching {
                api.reportSecurityEvent(
                    SecurityEventRequest(
                        SecurityEventKind.PROTECTED_SECTION_VIEW,
                        section,
                        null,
                    ),
                )
            }.onFailure { t -> Log.w("SecurityRepository", "section view event failed", t) }
        }
    }

    fun reportScreenshotAttempt(section: String) {
        scope.launch {
            runCatching {
                api.reportSecurityEvent(
                    SecurityEventRequest(
                        SecurityEventKind.SCREENSHOT_CALLBACK_FIRED,
                        section,
                        null,
                    ),
                )
            }
        }
    }
}
