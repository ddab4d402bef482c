// STAND-IN: the stand-in portal's HR routes (permissions with the monthly cap, payslip, leaves,
// advances), computed from stubs/seed.json and the requests made. Not the real portal.
package sa.braritra.portal.stub

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth

class PermissionRow(val id: String, val date: LocalDate, val kind: String, val startTime: String?, val endTime: String?, val hours: Double, val reason: String?, var status: String, val createdAt: Instant)

@Suppress("UNCHECKED_CAST")
fun StandInPortal.permissionRequests(userId: String): MutableList<PermissionRow> =
    state.getOrPut("permissions:$userId") {
        seedUser(userId).list("permissions_requests").map { p ->
            val hours = Duration.between(LocalTime.parse(p.str("startTime")), LocalTime.parse(p.str("endTime"))).toMinutes() / 60.0
            PermissionRow(p.str("id")!!, today().minusDays((p.int("daysAgo") ?: 0).toLong()), p.str("kind")!!, p.str("startTime"), p.str("endTime"),
                hours, p.str("reason"), p.str("status")!!, Instant.now())
        }.toMutableList()
    } as MutableList<PermissionRow>

@Suppress("UNCHECKED_CAST")
private fun StandInPortal.requests(kind: String, userId: String): MutableList<Map<String, Any?>> =
    state.getOrPut("$kind:$userId") { mutableListOf<Map<String, Any?>>() } as MutableList<Map<String, Any?>>

fun StandInPortal.hrRoutes() {
    val capHours = { (seed.int("permissionCapHours") ?: 8).toDouble() }
    val dayHours = { (seed.int("workHoursPerDay") ?: 8).toDouble() }
    fun used(userId: String, month: YearMonth) =
        permissionRequests(userId).filter { YearMonth.from(it.date) == month && it.status in setOf("PENDING", "APPROVED") }.sumOf { it.hours }

    route("GET", "permissions") { req ->
        val month = YearMonth.from(today())
        val used = used(req.user.id, month)
        ok(mapOf(
            "requests" to permissionRequests(req.user.id).sortedByDescending { it.date }.map {
                mapOf("id" to it.id, "date" to it.date.toString(), "kind" to it.kind, "startTime" to it.startTime, "endTime" to it.endTime,
                    "hours" to it.hours, "reason" to it.reason, "status" to it.status, "createdAt" to it.createdAt.toString())
            },
            "cap" to mapOf("monthlyCapHours" to capHours(), "usedThisMonthHours" to used, "remainingHours" to (capHours() - used).coerceAtLeast(0.0),
                "year" to month.year, "month" to month.monthValue, "workHoursPerDay" to dayHours()),
        ))
    }
    route("POST", "permissions") { req ->
        val kind = req.json.str("kind")
        val date = runCatching { LocalDate.parse(req.json.str("date")) }.getOrNull()
        if (kind == null || kind !in setOf("HOURLY", "FULL_DAY") || date == null) return@route fail(400, "validation_failed")
        val hours = if (kind == "FULL_DAY") dayHours() else {
            val from = runCatching { LocalTime.parse(req.json.str("startTime")) }.getOrNull()
            val to = runCatching { LocalTime.parse(req.json.str("endTime")) }.getOrNull()
            if (from == null || to == null || !to.isAfter(from)) return@route fail(400, "invalid_time")
            Duration.between(from, to).toMinutes() / 60.0
        }
        if (used(req.user.id, YearMonth.from(date)) + hours > capHours()) return@route fail(409, "monthly_cap_exceeded")
        val row = PermissionRow("p" + (permissionRequests(req.user.id).size + 1), date, kind, req.json.str("startTime"), req.json.str("endTime"),
            hours, req.json.str("reason"), "PENDING", Instant.now())
        permissionRequests(req.user.id) += row
        ok(mapOf("id" to row.id, "hours" to hours, "status" to row.status, "createdAt" to row.createdAt.toString()))
    }
    route("GET", "payroll/me/latest") { req ->
        val p = seedUser(req.user.id)["payslip"] ?: return@route fail(404, "no_payslip")
        val month = YearMonth.of(p.int("year")!!, p.int("month")!!)
        val base = p.int("baseSalary")!!.toDouble()
        val adjustments = p.list("adjustments")
        val total = base + adjustments.sumOf { (if (it.str("kind") == "DEDUCTION") -1 else 1) * (it.int("amount") ?: 0).toDouble() }
        ok(mapOf(
            "employeeName" to req.user.name,
            "period" to mapOf("id" to "per-$month", "year" to month.year, "month" to month.monthValue, "status" to "CLOSED",
                "startDate" to month.atDay(1).toString(), "endDate" to month.atEndOfMonth().toString()),
            "entry" to mapOf("id" to "pay-${req.user.id}-$month", "baseSalary" to base, "totalAmount" to total, "adjustments" to adjustments),
        ))
    }
    route("GET", "leaves") { req -> ok(mapOf("leaves" to requests("leaves", req.user.id))) }
    route("POST", "leaves") { req ->
        val start = runCatching { LocalDate.parse(req.json.str("startDate")) }.getOrNull()
        val end = runCatching { LocalDate.parse(req.json.str("endDate")) }.getOrNull()
        if (req.json.str("kind").isNullOrBlank() || start == null || end == null || end.isBefore(start)) return@route fail(400, "validation_failed")
        val row = mapOf("id" to "l" + (requests("leaves", req.user.id).size + 1), "kind" to req.json.str("kind"), "startDate" to start.toString(),
            "endDate" to end.toString(), "days" to (java.time.temporal.ChronoUnit.DAYS.between(start, end) + 1).toInt(), "reason" to req.json.str("reason"), "status" to "PENDING", "createdAt" to Instant.now().toString())
        requests("leaves", req.user.id) += row
        ok(row)
    }
    route("GET", "advances") { req -> ok(mapOf("advances" to requests("advances", req.user.id))) }
    route("POST", "advances") { req ->
        val amount = req.json.str("amount")?.toDoubleOrNull()
        val installments = req.json.int("installments")
        if (amount == null || amount <= 0 || installments == null || installments <= 0) return@route fail(400, "validation_failed")
        val start = YearMonth.from(today()).plusMonths(1)
        val row = mapOf("id" to "a" + (requests("advances", req.user.id).size + 1), "amount" to amount, "installments" to installments,
            "perInstallment" to amount / installments, "startYear" to start.year, "startMonth" to start.monthValue,
            "reason" to req.json.str("reason"), "status" to "PENDING", "createdAt" to Instant.now().toString())
        requests("advances", req.user.id) += row
        ok(row)
    }
}
