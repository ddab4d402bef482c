// STAND-IN: the stand-in portal's attendance history and violation routes (acknowledge, reply,
// excuse), keeping the state each call changes. Not the real portal.
package sa.braritra.portal.stub

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

private val excuseCategories = setOf("forgot", "app_problem", "covered_colleague", "manager_request", "other")

/** One day of [userId]'s history: what was recorded, else what the seed's pattern and violations imply. */
private fun StandInPortal.historyDay(userId: String, date: LocalDate): Map<String, Any?>? {
    val shift = shiftOn(userId, date) ?: return null
    val rec = attendance(userId)[date]
    val vio = violations(userId).firstOrNull { it.date == date }
    val (status, inAt, outAt, late) = when {
        rec?.checkInAt != null -> listOf(if (rec.lateMinutes > 0) "LATE" else "PRESENT", rec.checkInAt, rec.checkOutAt, rec.lateMinutes)
        date == today() -> return null
        vio?.seed.bool("isMissedCheckout") == true -> listOf("PRESENT", shift.first, null, 0)
        vio?.seed.int("minutes") != null -> {
            val m = vio!!.seed.int("minutes")!!
            listOf("LATE", shift.first.plus(m.toLong(), ChronoUnit.MINUTES), shift.second, m)
        }
        date == today().minusDays(5) -> listOf("ABSENT", null, null, 0)
        else -> listOf("PRESENT", shift.first, shift.second, 0)
    }
    val worked = if (inAt is Instant && outAt is Instant) ChronoUnit.MINUTES.between(inAt, outAt) / 60.0 else null
    return mapOf(
        "id" to "day-$userId-$date", "date" to date.toString(), "status" to status,
        "checkInAt" to inAt?.toString(), "checkOutAt" to outAt?.toString(),
        "latenessMinutes" to late, "hoursWorked" to worked,
    )
}

fun StandInPortal.violationRoutes() {
    route("GET", "attendance/history") { req ->
        val month = req.query["month"]?.let { YearMonth.parse(it) } ?: YearMonth.from(today())
        val days = (1..month.lengthOfMonth()).map { month.atDay(it) }.filter { !it.isAfter(today()) }
            .mapNotNull { historyDay(req.user.id, it) }
        fun count(s: String) = days.count { it["status"] == s }
        ok(mapOf(
            "year" to month.year, "month" to month.monthValue, "days" to days,
            "summary" to mapOf(
                "present" to count("PRESENT") + count("LATE"), "absent" to count("ABSENT"), "late" to count("LATE"),
                "leave" to count("LEAVE"), "holiday" to count("HOLIDAY"),
                "totalLatenessMinutes" to days.sumOf { (it["latenessMinutes"] as Int) },
                "totalHours" to days.sumOf { (it["hoursWorked"] as Double?) ?: 0.0 },
            ),
        ))
    }
    route("POST", "violations/{id}/reply") { req ->
        val v = violations(req.user.id).firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        if (req.json.bool("acknowledge") == true) v.acknowledgedAt = v.acknowledgedAt ?: Instant.now()
        val text = req.json.str("reply")
        if (text != null) {
            if (v.reply != null) return@route fail(409, "already_replied")
            if (text.isBlank()) return@route fail(400, "reply_required")
            v.reply = text
            v.repliedAt = Instant.now()
        }
        ok(mapOf("ok" to true))
    }
    route("POST", "violations/{id}/excuse") { req ->
        val v = violations(req.user.id).firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        if (v.status != "NOTIFIED" || v.seed.bool("canExcuse") != true) return@route fail(409, "not_open")
        if (Instant.now().isAfter(v.deadline)) return@route fail(409, "window_closed")
        val category = req.json.str("category")
        if (category !in excuseCategories) return@route fail(400, "category_invalid")
        val reason = req.json.str("reason")
        if (category == "other" && reason.isNullOrBlank()) return@route fail(400, "reason_required")
        val checkoutAt = req.json.str("checkoutAt")
        if (checkoutAt != null && runCatching { Instant.parse(checkoutAt) }.isFailure) return@route fail(400, "checkout_invalid")
        v.status = "EXCUSE_SUBMITTED"
        v.excuseCategory = category
        v.excuseReason = reason
        v.excuseCheckoutAt = checkoutAt
        ok(mapOf("ok" to true))
    }
}

