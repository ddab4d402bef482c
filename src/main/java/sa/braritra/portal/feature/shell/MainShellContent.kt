package sa.braritra.portal.feature.shell

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sa.braritra.portal.data.model.AppReleaseInfo
import sa.braritra.portal.data.model.UserPermissions

// Shell tabs; signing out also refreshes the shift alerts in the background.
private class MainShellContent(
    private val userName: String,
    private val permissions: UserPermissions,
    private val availableUpdate: AppReleaseInfo?,
    private val onDismissUpdate: () -> Unit,
    private val onSignOut: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val overlay: MutableState<Overlay?>,
) {

    @Composable
    operator fun invoke() {
        // Keyed on onSignOut, scope and context, so the callback is rebuilt only when one changes.
        // onSignOut runs first; the alert refresh is launched afterwards and does not block it.
        val signOut: () -> Unit = remember(onSignOut, scope, context) {
            {
                onSignOut()
                scope.launch {
                    mainShellRefreshAlerts(context)
                }
            }
        }
        // Remembered without keys, so it keeps the overlay state captured on first composition.
        val setOverlay: (Overlay) -> Unit = remember {
            { overlay.value = it }
        }
        ShellTabs(
            userName,
            permissions,
            availableUpdate,
            onDismissUpdate,
            signOut,
            setOverlay,
        )
    }
}
