/*
 * Models an authentication flow as a closed set of states, from version check and sign-in to
 * pending, approved, revoked or error outcomes, each carrying its own data.
 */
package sa.braritra.portal.feature.auth

import sa.braritra.portal.data.model.AppReleaseInfo
import sa.braritra.portal.data.model.UserPermissions

/**
 * Being sealed, a when over these states can be exhaustive without an else branch.
 */
sealed interface AuthState {
    data object CheckingVersion : AuthState
    data class UpdateRequired(val installedVersionName: String, val release: AppReleaseInfo) : AuthState
    data object NeedLogin : AuthState
    data object SigningIn : AuthState
    data class Pending(val userName: String, val lockedTo: String? = null) : AuthState
    /**
     * Defaults to no permissions and no offered update.
     */
    data class Approved(val userName: String, val permissions: UserPermissions = UserPermissions.NONE, val availableUpdate: AppReleaseInfo? = null) : AuthState
    data class Revoked(val deviceId: String) : AuthState
    data class Error(val code: String) : AuthState
}
