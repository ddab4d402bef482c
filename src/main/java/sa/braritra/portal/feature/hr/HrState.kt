/*
 * Holds immutable state for the HR feature, covering the permissions list and its cap, the outcome
 * of submitting a permission, monthly attendance history and the payslip. Each area keeps its own
 * result, error and loading flag, so one area can fail without affecting the others.
 */
package sa.braritra.portal.feature.hr

import sa.braritra.portal.data.model.AttendanceHistoryResponse
import sa.braritra.portal.data.model.PayslipResponse
import sa.braritra.portal.data.model.PermissionCap
import sa.braritra.portal.data.model.PermissionItem

/**
 * Results stay null until loaded. attendanceMonth takes the value of currentKsaMonth() each time a
 * state is built without one.
 */
data class HrState(
    val permissions: List<PermissionItem>? = null,
    val permissionsCap: PermissionCap? = null,
    val permissionsError: String? = null,
    val permissionsLoading: Boolean = false,

    val permissionSubmitting: Boolean = false,
    val permissionSubmitError: String? = null,
    val permissionSubmitOk: Boolean = false,

    val attendance: AttendanceHistoryResponse? = null,
    val attendanceError: String? = null,
    val attendanceLoading: Boolean = false,
    val attendanceMonth: String = currentKsaMonth(),

    val payslip: PayslipResponse? = null,
    val payslipError: String? = null,
    val payslipLoading: Boolean = false,
)
