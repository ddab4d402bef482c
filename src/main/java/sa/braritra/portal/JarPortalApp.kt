package sa.braritra.portal

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sa.braritra.portal.core.AppContainer
import sa.braritra.portal.core.alerts.ShiftAlerts
import sa.braritra.portal.core.i18n.LocaleManager
import sa.braritra.portal.core.i18n.LocalePrefs
import sa.braritra.portal.feature.notifications.JarPortalMessagingService

/**
 * App entry point. Owns the single [AppContainer] (service locator) and applies the
 * per-app locale the user chose before any UI is created.
 *
 * The chosen language tag is persisted by [LocalePrefs]; [attachBaseContext] wraps the
 * base context with it so resources resolve against that locale.
 */
class JarPortalApp : Application() {

    /** Single source of the app's collaborators. Access via `(application as JarPortalApp).container`. */
    lateinit var container: AppContainer
        private set

    /**
     * Wrap the base context with the persisted per-app locale so resource resolution
     * uses the chosen language.
     */
    override fun attachBaseContext(base: Context) {
        // This runs before onCreate, so the locale wrapper must not touch the container, which is
        // not yet assigned.
        super.attachBaseContext(LocaleManager.wrapContext(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Assign the container before bootFcm, because the token listener reads it and would throw
        // on an uninitialised lateinit.
        container = AppContainer(this)

        // Re-apply the persisted locale, if one was chosen.
        val saved: String? = LocalePrefs.read(this)
        if (saved != null) {
            LocaleManager.apply(this, saved)
        }

        // Set up notification channels early so push arriving while the app is killed
        // lands in a configured channel.
        JarPortalMessagingService.ensureChannel(this)

        // Set up the shift alert channels.
        ShiftAlerts.channels(this)

        // Register this device's push token with the portal. FirebaseInitProvider has normally
        // made the default app already; where no provider ran, this makes it.
        FirebaseApp.initializeApp(this)
        bootFcm()
    }

    /**
     * Fetches the current FCM token without blocking startup and reports it through
     * [AuthRepository.reportFcmToken] on a background scope. Failures are swallowed.
     */
    private fun bootFcm() {
        // SupervisorJob keeps one failed launch from cancelling the scope. The scope is never
        // cancelled and lives as long as the process.
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO,
        )
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener
                // A successful task can still carry a null token; skip reporting in that case.
                val token = task.result ?: return@addOnCompleteListener
                scope.launch {
                    // The error is dropped, so a failed report is not retried here.
                    runCatching { container.authRepository.reportFcmToken(token) }
                }
            }
    }
}
