package sa.braritra.portal.data.repository

import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.AdvanceCreateRequest
import sa.braritra.portal.data.model.AdvanceItem
import sa.braritra.portal.data.model.AdvancesResponse
import sa.braritra.portal.data.model.AttendanceHistoryResponse
import sa.braritra.portal.data.model.LeaveCreateRequest
import sa.braritra.portal.data.model.LeaveItem
import sa.braritra.portal.data.model.LeavesResponse
import sa.braritra.portal.data.model.PayslipResponse
import sa.braritra.portal.data.model.PermissionCreateRequest
import sa.braritra.portal.data.model.PermissionsResponse

/**
 * HR repository — leaves, salary advances, attendance history, payslip
 * and permissions. Every call is wrapped in a [Result]; a non-2xx reply
 * fails with `http_<code>`, a missing body with `empty_body`.
 */
class HrRepository(private val api: MobileApi) {

    suspend fun listLeaves(): Result<List<LeaveItem>> = runCatching {
        val r = api.listLeaves()
        // The status is checked before the body, so non-2xx replies always report http_<code>.
        if (!r.isSuccessful) error("http_${r.code()}")
        // A 2xx with no body fails as empty_body instead of yielding an empty list.
        val b = r.body() ?: error("empty_body")
        b.leaves
    }

    suspend fun submitLeave(
        kind: String,
        startDate: String,
        endDate: String,
        reason: String?,
    ): Result<Unit> = runCatching {
        val r = api.submitLeave(LeaveCreateRequest(kind, startDate, endDate, reason))
        // Success needs only a 2xx status; any reply body is ignored.
        if (!r.isSuccessful) error("http_${r.code()}")
    }

    suspend fun listAdvances(): Result<List<AdvanceItem>> = runCatching {
        val r = api.listAdvances()
        if (!r.isSuccessful) error("http_${r.code()}")
        val b = r.body() ?: error("empty_body")
        b.advances
    }

    suspend fun submitAdvance(
        amount: Double,
        installments: Int,
        reason: String?,
    ): Result<Unit> = runCatching {
        val r = api.submitAdvance(AdvanceCreateRequest(amount, installments, reason))
        if (!r.isSuccessful) error("http_${r.code()}")
    }

    // Attendance history for the requested month.
    suspend fun attendanceHistory(month: String?): Result<AttendanceHistoryResponse> = runCatching {
        val r = api.attendanceHistory(month)
        if (!r.isSuccessful) error("http_${r.code()}")
        val b = r.body() ?: error("empty_body")
        // The whole response is returned, not one field of it.
        b
    }

    suspend fun myPayslip(): Result<PayslipResponse> = runCatching {
        val r = api.myPayslip()
        if (!r.isSuccessful) error("http_${r.code()}")
        val b = r.body() ?: error("empty_body")
        b
    }

    suspend fun listPermissions(): Result<PermissionsResponse> = runCatching {
        val r = api.listPermissions()
        if (!r.isSuccessful) error("http_${r.code()}")
        val b = r.body() ?: error("empty_body")
        b
    }

    /**
     * Submits a permission request. On a non-2xx reply this fails with the
     * server's `{"error":"..."}` code when the error body carries one,
     * else with `http_<code>`.
     */
    suspend fun submitPermission(
        kind: String,
        date: String,
        startTime: String?,
        endTime: String?,
        reason: String?,
    ): Result<Unit> = runCatching {
        val r = api.submitPermission(
            PermissionCreateRequest(
                kind = kind,
                date = date,
                startTime = startTime,
                endTime = endTime,
                reason = reason,
            ),
        )
        if (!r.isSuccessful) {
            // Surface the server's {"error":"..."} code; else a generic http code.
            // The error body is parsed by string matching.
            val body = r.errorBody()?.string()
            val code = body?.let {
                // Takes the first "error" key whose value is a quoted string, allowing whitespace
                // around the colon; {"error": "abc"} yields "abc".
                Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1)
            }
            // error() throws IllegalStateException, which runCatching turns into a failed Result
            // whose message is the code.
            error(code ?: "http_${r.code()}")
        }
    }
}
