/*
 * Holds the HR screen's state in one StateFlow and fills it from the repository for three separate
 * sections: permission requests, monthly attendance and the payslip. Each load sets its loading
 * flag, starts a coroutine in viewModelScope, and then writes either the data or the failure
 * message while clearing the flag. Submitting a permission has its own in-flight flag, and a
 * successful submit starts a reload of the permissions list. Attendance keeps the selected month
 * in state, so shiftMonth can step from it.
 */
package sa.braritra.portal.feature.hr

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.repository.HrRepository

class HrViewModel(private val repo: HrRepository) : ViewModel() {
    /**
     * Every update reads the current value and writes a copy, so each section's fields change
     * without touching the others.
     */
    private val _state = MutableStateFlow(HrState())
    val state: StateFlow<HrState> = _state.asStateFlow()

    fun loadPermissions() {
        // Returns early while a load is in flight, so repeated calls do not start duplicate
        // requests.
        if (_state.value.permissionsLoading) return
        _state.value = _state.value.copy(permissionsLoading = true, permissionsError = null)
        viewModelScope.launch {
            repo.listPermissions()
                .onSuccess { resp ->
                    _state.value = _state.value.copy(
                        permissions = resp.requests,
                        permissionsCap = resp.cap,
                        permissionsError = null,
                        permissionsLoading = false,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        permissions = null,
                        permissionsCap = null,
                        permissionsError = e.message,
                        permissionsLoading = false,
                    )
                }
        }
    }

    fun submitPermission(kind: String, date: String, startTime: String?, endTime: String?, reason: String?) {
        // A submit made while another one is pending is dropped.
        if (_state.value.permissionSubmitting) return
        _state.value = _state.value.copy(
            permissionSubmitting = true,
            permissionSubmitError = null,
            permissionSubmitOk = false,
        )
        viewModelScope.launch {
            repo.submitPermission(kind, date, startTime, endTime, reason)
                .onSuccess {
                    _state.value = _state.value.copy(
                        permissionSubmitting = false,
                        permissionSubmitError = null,
                        permissionSubmitOk = true,
                    )
                    // Reloads so the list and cap include the new request. If a permissions load
                    // is already running, this call returns at its guard and does nothing.
                    loadPermissions()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        permissionSubmitting = false,
                        permissionSubmitError = e.message,
                        permissionSubmitOk = false,
                    )
                }
        }
    }

    /**
     * Clears only the outcome flags, so the UI can react once to a result. It leaves
     * permissionSubmitting unchanged.
     */
    fun clearPermissionSubmitFlag() {
        _state.value = _state.value.copy(permissionSubmitError = null, permissionSubmitOk = false)
    }

    /**
     * With null, it reloads the month already in state. The month is stored before the request, so
     * shiftMonth steps from it even if the request fails. This method has no in-flight guard, so
     * overlapping calls each write their own result when they finish.
     */
    fun loadAttendance(month: String? = null) {
        val target = month ?: _state.value.attendanceMonth
        _state.value = _state.value.copy(attendanceMonth = target, attendanceLoading = true, attendanceError = null)
        viewModelScope.launch {
            repo.attendanceHistory(target)
                .onSuccess { resp ->
                    _state.value = _state.value.copy(
                        attendance = resp,
                        attendanceError = null,
                        attendanceLoading = false,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        attendance = null,
                        attendanceError = e.message,
                        attendanceLoading = false,
                    )
                }
        }
    }

    fun shiftMonth(deltaMonths: Int) {
        val current = _state.value.attendanceMonth
        // attendanceMonth must be in the yyyy-MM form that YearMonth.parse accepts. For example,
        // month 12 plus 1 becomes month 01 of the next year, and month 03 minus 5 becomes month 10
        // of the year before.
        val shifted = YearMonth.parse(current).plusMonths(deltaMonths.toLong()).toString()
        loadAttendance(shifted)
    }

    fun loadPayslip() {
        if (_state.value.payslipLoading) return
        _state.value = _state.value.copy(payslipLoading = true, payslipError = null)
        viewModelScope.launch {
            repo.myPayslip()
                .onSuccess { resp ->
                    _state.value = _state.value.copy(
                        payslip = resp,
                        payslipError = null,
                        payslipLoading = false,
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        payslip = null,
                        payslipError = e.message,
                        payslipLoading = false,
                    )
                }
        }
    }
}

/**
 * Gives the current year-month as yyyy-MM text in the Asia/Riyadh zone. Near a month boundary,
 * this can differ from the device's local month.
 */
internal fun currentKsaMonth(): String = YearMonth.now(ZoneId.of("Asia/Riyadh")).toString()
