// STAND-IN: the stand-in portal's cash shift routes: the current shift, opening it, expenses with
// their receipt, and closing it against the takings. Not the real portal.
package sa.braritra.portal.stub

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CashExpenseRow(val id: String, val category: String, val description: String?, val amount: Double, val paidFromCash: Boolean, val receipt: ByteArray, val createdAt: Instant)

class CashShiftRow(val id: String, val userId: String, val branchId: String, val openingCash: Double, val openedAt: Instant) {
    var status = "OPEN"
    val expenses = mutableListOf<CashExpenseRow>()
    var revenues: Map<String, Double> = emptyMap()
    var discounts: Map<String, Double> = emptyMap()
    var actualCash: Double? = null
    var notes: String? = null
    val cashExpenses get() = expenses.filter { it.paidFromCash }.sumOf { it.amount }
}

@Suppress("UNCHECKED_CAST")
fun StandInPortal.cashShifts(): MutableList<CashShiftRow> = state.getOrPut("cash") { mutableListOf<CashShiftRow>() } as MutableList<CashShiftRow>

private fun amounts(raw: String?): Map<String, Double>? = runCatching {
    Json.parseToJsonElement(raw ?: "{}").jsonObject.mapValues { it.value.jsonPrimitive.doubleOrNull ?: error("not a number") }
}.getOrNull()

fun StandInPortal.cashRoutes() {
    fun open(userId: String) = cashShifts().firstOrNull { it.userId == userId && it.status == "OPEN" }
    fun canUse(u: StandInPortal.User) = u.permissions.bool("canCloseCashShift") == true
    route("GET", "cash/current") { req ->
        if (!canUse(req.user)) return@route fail(403, "no_cash_access")
        val s = open(req.user.id)
        ok(mapOf(
            "actor" to mapOf("branchId" to req.user.branchId, "hasFixedBranch" to (req.user.branchId != null)),
            "branches" to seed.list("branches").map { mapOf("id" to it.str("id"), "nameAr" to it.str("nameAr"), "nameEn" to it.str("nameEn")) },
            "branchShiftOpen" to cashShifts().any { it.status == "OPEN" && it.branchId == req.user.branchId && it.userId != req.user.id },
            "shift" to s?.let {
                mapOf(
                    "id" to it.id, "status" to it.status, "openedAt" to it.openedAt.toString(), "openingCash" to it.openingCash,
                    "branch" to branch(it.branchId)?.let { b -> mapOf("id" to b.str("id"), "nameAr" to b.str("nameAr"), "nameEn" to b.str("nameEn")) },
                    "expenses" to it.expenses.map { e ->
                        mapOf("id" to e.id, "category" to e.category, "description" to e.description, "amount" to e.amount, "paidFromCash" to e.paidFromCash,
                            "receiptUrl" to "http://127.0.0.1:$port/op/media/cash-${e.id}.jpg", "createdAt" to e.createdAt.toString())
                    },
                    "totalExpenses" to it.expenses.sumOf { e -> e.amount }, "totalCashExpenses" to it.cashExpenses,
                )
            },
        ))
    }
    route("POST", "cash/open") { req ->
        if (!canUse(req.user)) return@route fail(403, "no_cash_access")
        if (open(req.user.id) != null) return@route fail(409, "already_open")
        val branchId = req.json.str("branchId") ?: req.user.branchId ?: return@route fail(400, "branch_required")
        val opening = req.json.str("openingCash")?.toDoubleOrNull()?.takeIf { it >= 0 } ?: return@route fail(400, "opening_invalid")
        val s = CashShiftRow("cs" + (cashShifts().size + 1), req.user.id, branchId, opening, Instant.now())
        cashShifts() += s
        ok(mapOf("id" to s.id, "openedAt" to s.openedAt.toString()))
    }
    route("POST", "cash/expenses") { req ->
        val parts = multipart(req)
        val s = cashShifts().firstOrNull { it.id == parts.text("shiftId") && it.status == "OPEN" && it.userId == req.user.id } ?: return@route fail(409, "shift_not_open")
        val amount = parts.text("amount")?.toDoubleOrNull()?.takeIf { it > 0 } ?: return@route fail(400, "amount_invalid")
        val category = parts.text("category").orEmpty()
        val description = parts.text("description")?.trim()?.ifEmpty { null }
        if (category == "OTHER" && description == null) return@route fail(400, "description_required")
        val receipt = parts.firstOrNull { it.name == "receipt" && it.bytes.isNotEmpty() }?.bytes ?: return@route fail(400, "receipt_required")
        s.expenses += CashExpenseRow("ce" + (cashShifts().sumOf { it.expenses.size } + 1), category, description, amount, parts.text("paidFromCash") == "true", receipt, Instant.now())
        ok(mapOf("ok" to true))
    }
    route("DELETE", "cash/expenses/{id}") { req ->
        val s = cashShifts().firstOrNull { sh -> sh.userId == req.user.id && sh.expenses.any { it.id == req.params["id"] } } ?: return@route fail(404, "not_found")
        if (s.status != "OPEN") return@route fail(409, "shift_not_open")
        s.expenses.removeAll { it.id == req.params["id"] }
        ok(mapOf("ok" to true))
    }
    route("POST", "cash/close") { req ->
        val parts = multipart(req)
        val s = cashShifts().firstOrNull { it.id == parts.text("shiftId") && it.status == "OPEN" && it.userId == req.user.id } ?: return@route fail(409, "shift_not_open")
        val actual = parts.text("actualCash")?.toDoubleOrNull() ?: return@route fail(400, "actual_invalid")
        val revenues = amounts(parts.text("revenues")) ?: return@route fail(400, "revenues_invalid")
        val discounts = amounts(parts.text("discounts")) ?: return@route fail(400, "discounts_invalid")
        if (parts.none { it.name == "closingReport" && it.bytes.isNotEmpty() }) return@route fail(400, "closing_report_required")
        val expected = s.openingCash + (revenues["CASH"] ?: 0.0) - s.cashExpenses
        val difference = Math.round((actual - expected) * 100) / 100.0
        if (difference != 0.0 && parts.text("notes").isNullOrBlank()) return@route fail(400, "notes_required_for_variance")
        s.status = "CLOSED"; s.revenues = revenues; s.discounts = discounts; s.actualCash = actual; s.notes = parts.text("notes")
        ok(mapOf("id" to s.id, "expectedCash" to expected, "difference" to difference, "status" to s.status))
    }
}
