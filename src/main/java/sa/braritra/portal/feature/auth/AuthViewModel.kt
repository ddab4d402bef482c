package sa.braritra.portal.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sa.braritra.portal.BuildConfig
import sa.braritra.portal.core.network.SessionEvents
import sa.braritra.portal.data.model.AppReleaseInfo
import sa.braritra.portal.data.repository.AuthOutcome
import sa.braritra.portal.data.repository.AuthRepository

/**
 * Starts in CheckingVersion; every path of the version check leaves it for UpdateRequired,
 * NeedLogin or Approved.
 */
class AuthViewModel(private val repo: AuthRepository) : ViewModel() {

  private val _state = MutableStateFlow<AuthState>(AuthState.CheckingVersion)
  val state: StateFlow<AuthState> = _state.asStateFlow()

  /** Cache of the fetched release info for non-blocking post-login update prompts. */
  private var cachedRelease: AppReleaseInfo? = null
  /** Set when the user dismisses the soft-update banner. */
  private var updateBannerDismissed = false

  init {
    checkAppVersion()

    // Watch the global session-expired channel.
    viewModelScope.launch {
      SessionEvents.expired.collect { code ->
        if (_state.value is AuthState.Approved) {
          // Only translate the channel to an error when we were actually in the
          // approved state — otherwise we'd hijack sign-in errors.
          val mapped = if (code == "employee_archived") code else "session_expired"
          _state.value = AuthState.Error(mapped)
        }
      }
    }
  }

  private fun checkAppVersion() {
    viewModelScope.launch {
      val info = repo.fetchReleaseInfo()
      cachedRelease = info
      // No release info: continue without a version gate.
      if (info == null) {
        _state.value = initialAfterVersionCheck()
        return@launch
      }
      // The gate uses the version code only; the name passed here is for display.
      if (BuildConfig.VERSION_CODE < info.minVersionCode) {
        _state.value = AuthState.UpdateRequired(BuildConfig.VERSION_NAME, info)
      } else {
        _state.value = initialAfterVersionCheck()
      }
    }
  }

  private fun optionalUpdate(): AppReleaseInfo? {
    val r = cachedRelease ?: return null
    if (updateBannerDismissed) return null
    // Soft prompt only when a newer build exists above the installed code; null hides the banner.
    return if (BuildConfig.VERSION_CODE < r.latestVersionCode) r else null
  }

  private fun initialAfterVersionCheck(): AuthState {
    // No active session → show the login form.
    if (!repo.isSignedIn) return AuthState.NeedLogin

    // Show Approved immediately from the cache; the user data refresh runs in
    // the background and updates permissions later.
    refreshMeInBackground()
    return AuthState.Approved(
      userName = repo.cachedUserName(),
      permissions = repo.cachedPermissions(),
      availableUpdate = optionalUpdate(),
    )
  }

  /** Fire-and-forget — refresh user data + permissions silently. */
  private fun refreshMeInBackground() {
    viewModelScope.launch {
      // Runs concurrently with the state assignment in initialAfterVersionCheck; if the refresh
      // finishes first, state is not yet Approved and the result is dropped from state.
      val perms = repo.refreshFromMe() ?: return@launch  // null leaves the cached values
      // Only update if we're still in Approved.
      val cur = _state.value
      if (cur is AuthState.Approved) {
        _state.value = cur.copy(
          userName = repo.cachedUserName(),
          permissions = perms,
        )
      }
    }
  }

  /** User dismissed the soft-update banner. Hides it for this session. */
  fun dismissUpdateBanner() {
    // Remembered in this ViewModel, so later Approved states built by optionalUpdate also omit the
    // banner.
    updateBannerDismissed = true
    val cur = _state.value
    if (cur is AuthState.Approved) _state.value = cur.copy(availableUpdate = null)
  }

  fun signIn(email: String, password: String) {
    // Guards double taps only while the request is in flight; Pending or Approved do not block a
    // new sign-in.
    if (_state.value is AuthState.SigningIn) return  // already in flight
    _state.value = AuthState.SigningIn
    viewModelScope.launch {
      when (val r = repo.login(email, password)) {
        is AuthOutcome.Approved -> {
          // Re-send the cached FCM token; failures are ignored.
          runCatching { repo.resendCachedFcmToken() }
          _state.value = AuthState.Approved(r.userName, repo.cachedPermissions(), optionalUpdate())
        }
        is AuthOutcome.Pending -> {
          _state.value = AuthState.Pending(r.userName, r.lockedTo)
          // Polling starts after Pending is set, since the loop exits at once on any other state.
          pollUntilApproved()
        }
        is AuthOutcome.Revoked -> _state.value = AuthState.Revoked(r.deviceId)
        is AuthOutcome.Error -> _state.value = AuthState.Error(r.code)
      }
    }
  }

  fun signOut() {
    // State changes to NeedLogin regardless of what logout does remotely.
    repo.logout()
    _state.value = AuthState.NeedLogin
  }

  /** Allow user to dismiss an Error state and return to the sign-in form. */
  fun resetError() {
    // Ignored in any other state so a stale dismiss cannot log the user out.
    if (_state.value is AuthState.Error) _state.value = AuthState.NeedLogin
  }

  /** Polls the device status while Pending; transitions on APPROVED/REVOKED. */
  private fun pollUntilApproved() {
    viewModelScope.launch {
      while (_state.value is AuthState.Pending) {
        delay(POLL_INTERVAL_MS)
        when (repo.pollDeviceStatus()) {
          "APPROVED" -> {
            // Don't auto-jump to Approved; return to the login form so the
            // user signs in again.
            _state.update { if (it is AuthState.Pending) AuthState.NeedLogin else it }
          }
          "REVOKED" -> _state.value = AuthState.Revoked(deviceId = "")
          else -> Unit  // keep waiting
        }
        // The loop re-checks state only before sleeping; this exit stops the next 5 s delay after
        // APPROVED or REVOKED has moved the state on.
        if (_state.value !is AuthState.Pending) return@launch
      }
    }
  }

  companion object {
    private const val POLL_INTERVAL_MS = 5_000L
  }
}
