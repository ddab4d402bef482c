/*
 * Keeps the attendance screen's state in one StateFlow and runs check-in and check-out through the
 * repository. The view model loads today's snapshot as soon as it is created. Check-in and
 * check-out both go through runAttendance, which clears earlier notices and maps each
 * AttendanceOutcome onto state fields. It then reloads the snapshot. consumeJustCheckedIn and
 * clearError reset the one-shot flag and the error fields.
 */
package sa.braritra.portal.feature.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.repository.AttendanceOutcome
import sa.braritra.portal.data.repository.AttendanceRepository

class AttendanceViewModel(
    private val repo: AttendanceRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(AttendanceUiState())
    val state: StateFlow<AttendanceUiState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        // Loading is set before the launch so observers see it at once. A null snapshot sets
        // today, branch and shift to null rather than keeping the old values.
        _state.value = _state.value.copy(loading = true, lastError = null)
        viewModelScope.launch {
            val snapshot = repo.loadToday()
            _state.value = _state.value.copy(
                loading  = false,
                today = snapshot?.attendance,
                branch     = snapshot?.branch,
                shift      = snapshot?.shift,
            )
        }
    }

    fun checkIn()  { runAttendance(isCheckIn = true) { repo.checkIn()  } }
    /**
     * isCheckIn defaults to false, so a successful check-out sets justCheckedIn to false.
     */
    fun checkOut() { runAttendance { repo.checkOut() } }

    fun consumeJustCheckedIn() {
        _state.value = _state.value.copy(justCheckedIn = false)
    }

    fun clearError() {
        _state.value = _state.value.copy(
            lastError       = null,
            lastDistanceM   = null,
            lastRadiusM     = null,
            lastBranchName  = null,
            flaggedNotice   = false,
            outsideGeofenceNotice = false,
            outsideGeofenceDistanceM = null,
        )
    }

    private fun runAttendance(isCheckIn: Boolean = false, action: suspend () -> AttendanceOutcome) {
        // Returns while an earlier action is still in flight, so a double tap makes only one
        // repository call. The guard works because submitting is set before the launch.
        if (_state.value.submitting) return
        _state.value = _state.value.copy(
            submitting      = true,
            lastError       = null,
            lastDistanceM   = null,
            lastRadiusM     = null,
            lastBranchName  = null,
            flaggedNotice   = false,
            outsideGeofenceNotice = false,
            outsideGeofenceDistanceM = null,
        )
        viewModelScope.launch {
            val outcome = action()
            // Every branch sets submitting back to false. OutsideGeofence, PermissionDenied and
            // LocationUnavailable store fixed codes in lastError, while Error passes its own code
            // through.
            when (outcome) {
                is AttendanceOutcome.Success -> _state.value = _state.value.copy(
                    today = outcome.attendance,
                    submitting = false,
                    flaggedNotice = outcome.flagged,
                    outsideGeofenceNotice = outcome.outsideGeofence,
                    outsideGeofenceDistanceM = outcome.distanceM,
                    justCheckedIn = isCheckIn,
                )
                is AttendanceOutcome.OutsideGeofence -> _state.value = _state.value.copy(
                    submitting      = false,
                    lastError       = "outside_geofence",
                    lastDistanceM   = outcome.distanceM,
                    lastRadiusM     = outcome.radiusM,
                    lastBranchName  = outcome.branchName,
                )
                AttendanceOutcome.PermissionDenied -> _state.value = _state.value.copy(
                    submitting = false,
                    lastError = "permission_denied",
                )
                AttendanceOutcome.LocationUnavailable -> _state.value = _state.value.copy(
                    submitting = false,
                    lastError = "location_unavailable",
                )
                is AttendanceOutcome.Error -> _state.value = _state.value.copy(submitting = false, lastError = outcome.code)
            }
            // Always reload today's snapshot after the action, even on error.
            repo.loadToday()?.let {
                // A null reload leaves the current today, branch and shift in place, unlike
                // refresh, which clears them.
                _state.value = _state.value.copy(
                    today           = it.attendance,
                    branch          = it.branch,
                    shift           = it.shift,
                )
            }
        }
    }
}
