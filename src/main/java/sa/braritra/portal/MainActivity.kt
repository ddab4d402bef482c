/*
 * The launcher activity builds the auth view model, routes its base context through LocaleManager
 * and hands the screen to AppRoot. AppRoot shows one screen for each AuthState the view model
 * emits, so moving between login, gates and the main shell happens by changing that state rather
 * than by navigation calls. Notification extras are read both at creation and on new intents and
 * parked in a process-wide StateFlow. JarPortalTheme supplies the Jar color scheme to everything
 * below it.
 */
package sa.braritra.portal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow

import sa.braritra.portal.core.alerts.ShiftAlerts
import sa.braritra.portal.core.i18n.LocaleManager
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.feature.auth.AuthState
import sa.braritra.portal.feature.auth.AuthViewModel
import sa.braritra.portal.feature.auth.ForceUpdateScreen
import sa.braritra.portal.feature.auth.LoginScreen
import sa.braritra.portal.feature.auth.PendingApprovalScreen
import sa.braritra.portal.feature.auth.RevokedScreen
import sa.braritra.portal.feature.shell.MainShell

/**
 * The launcher activity. A tapped notification's `open` target (and the shift end of an excuse) is
 * held in [pendingOpen] until the shell takes it.
 */
class MainActivity : ComponentActivity() {

    /**
     * The factory builds the view model from the application's container, so the cast only holds
     * while the app class is JarPortalApp. The viewModels delegate keeps the same instance across
     * configuration changes.
     */
    private val authViewModel: AuthViewModel by viewModels {
        viewModelFactory { initializer { AuthViewModel((application as JarPortalApp).container.authRepository) } }
    }

    override fun attachBaseContext(newBase: Context) {
        // The activity's resources and configuration come from whatever context LocaleManager
        // returns, which is why the language read in AppRoot follows it.
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so on a cold start from a notification the target is
        // already stored when the shell first composes.
        holdOpen(intent)
        setContent { JarPortalTheme { AppRoot(authViewModel) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent would keep returning the launch intent, and a later recreation
        // would read stale extras.
        setIntent(intent)
        holdOpen(intent)
    }

    private fun holdOpen(intent: Intent?) {
        // Intents without the open extra, including a plain launcher start, leave any target that
        // is already pending untouched.
        val open = intent?.getStringExtra(ShiftAlerts.EXTRA_OPEN) ?: return
        pendingOpen.value = OpenTarget(open, intent.getStringExtra(ShiftAlerts.EXTRA_SHIFT_END_AT))
        // The extra is removed because the intent is kept. A recreated activity, for example after
        // rotation, then calls holdOpen on it and does not post the same target again.
        intent.removeExtra(ShiftAlerts.EXTRA_OPEN)
    }

    /** A screen that a notification asked for: ShiftAlerts.OPEN_*, "violations" or "task:ID". */
    data class OpenTarget(val open: String, val shiftEndAt: String?)

    companion object {
        /**
         * The flow lives in the companion, so a target survives activity recreation. Null means
         * nothing is waiting.
         */
        val pendingOpen = MutableStateFlow<OpenTarget?>(null)
    }
}

@Composable
fun AppRoot(viewModel: AuthViewModel) {
    val state by viewModel.state.collectAsState()
    // If no language is found, Arabic is assumed. Any language other than "ar", such as "fr", gets
    // the English release notes.
    val lang = LocalConfiguration.current.locales[0]?.language
        ?: "ar"

    // Binding s lets each branch smart-cast to its subclass and read its fields.
    when (val s = state) {
        // ── Version gates ─────────────────────────────────────────────────
        AuthState.CheckingVersion -> SplashScreen()

        is AuthState.UpdateRequired -> ForceUpdateScreen(
            s.installedVersionName,
            s.release.latestVersionName,
            if (lang == "ar") s.release.notesAr else s.release.notesEn,
            s.release.downloadUrl
        )

        // ── Auth ──────────────────────────────────────────────────────────
        // One call for the three states, so a sign-in in flight or its error keeps the form and
        // what was typed in place instead of swapping screens.
        AuthState.NeedLogin, AuthState.SigningIn, is AuthState.Error -> LoginScreen(
            loading = s == AuthState.SigningIn,
            errorCode = (s as? AuthState.Error)?.code,
            onLogin = viewModel::signIn,
            onClearError = viewModel::resetError
        )

        // ── Approval gates ────────────────────────────────────────────────
        is AuthState.Pending -> PendingApprovalScreen(
            s.lockedTo,
            onSignOut = viewModel::signOut
        )
        is AuthState.Revoked -> RevokedScreen(
            onSignOut = viewModel::signOut
        )

        // ── Main app ──────────────────────────────────────────────────────
        is AuthState.Approved -> MainShell(
            userName = s.userName,
            permissions = s.permissions,
            availableUpdate = s.availableUpdate,
            onSignOut = viewModel::signOut,
            onDismissUpdate = viewModel::dismissUpdateBanner
        )
    }
}

@Composable
private fun SplashScreen() {
    // This is shown only while the version check runs.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.loading), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun JarPortalTheme(content: @Composable () -> Unit) {
    // Only the color scheme is set here, so typography and shapes keep the Material defaults.
    MaterialTheme(colorScheme = Jar.colorScheme, content = content)
}
