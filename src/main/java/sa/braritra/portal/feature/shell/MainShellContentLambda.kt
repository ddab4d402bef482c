package sa.braritra.portal.feature.shell

import androidx.compose.runtime.Composer
import sa.braritra.portal.data.model.AppReleaseInfo
import sa.braritra.portal.data.model.UserPermissions

/**
 * Holds the shell arguments so mainShellContent can be called later with only a Composer and an
 * Int; changed and force pass through untouched.
 */
class MainShellContentLambda(
    private val userName: String,
    private val permissions: UserPermissions,
    private val availableUpdate: AppReleaseInfo?,
    private val onDismissUpdate: () -> Unit,
    private val onSignOut: () -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(composer: Composer, force: Int) {
        mainShellContent(
            userName,
            permissions,
            availableUpdate,
            onDismissUpdate,
            onSignOut,
            changed,
            composer,
            force,
        )
    }
}
