// STAND-IN: the stand-in portal's purchase and float routes: form data, a plain invoice reader,
// purchases with their duplicate check, floats and top-ups. Not the real portal.
package sa.braritra.portal.stub

import java.time.Instant
import java.time.temporal.ChronoUnit

class PurchaseRow(val id: String, val userId: String, val fields: Map<String, String>, val file: FormPart?, val createdAt: Instant) {
    val total get() = fields["total"]!!.toDouble()
}

class TopUpRow(val id: String, val userId: String, val amount: Double, val transferredAt: String, val reference: String?, val note: String?, val createdBy: String?, val createdAt: Instant)

@Suppress("UNCHECKED_CAST")
fun StandInPortal.purchases(): MutableList<PurchaseRow> = state.getOrPut("purchases") { mutableListOf<PurchaseRow>() } as MutableList<PurchaseRow>

@Suppress("UNCHECKED_CAST")
fun StandInPortal.topUps(): MutableList<TopUpRow> = state.getOrPut("topUps") {
    seed.list("floatHolders").flatMap { h ->
        h.list("topUps").map { t ->
            val at = Instant.now().minus((t.int("daysAgo") ?: 0).toLong(), ChronoUnit.DAYS)
            TopUpRow(t.str("id")!!, h.str("userId")!!, (t.int("amount") ?: 0).toDouble(), at.toString(), t.str("reference"), null, null, at)
        }
    }.toMutableList()
} as MutableList<TopUpRow>

/**
 * Reads an invoice the plain way: a text file of "key: value" lines (supplier, invoice, date, vat
 * number, subtotal, vat, total). Anything else can't be read.
 */
fun readInvoice(file: FormPart): Map<String, String>? {
    val text = file.text
    if (file.bytes.any { it == 0.toByte() } || !text.contains(':')) return null
    val keys = mapOf("supplier" to "supplierName", "invoice" to "invoiceNumber", "date" to "invoiceDate", "vat number" to "vatNumber",
        "subtotal" to "subtotal", "vat" to "vatAmount", "total" to "total")
    return text.lines().mapNotNull { line ->
        val k = line.substringBefore(':').trim().lowercase()
        keys[k]?.let { it to line.substringAfter(':').trim() }
    }.toMap().takeIf { it.isNotEmpty() }
}

fun StandInPortal.moneyRoutes() {
    fun canRecord(u: StandInPortal.User) = u.permissions.bool("canRecordPurchases") == true
    route("GET", "purchases/form-data") { req ->
        if (!canRecord(req.user)) return@route fail(403, "no_purchases_access", mapOf("message" to "No access to purchases"))
        ok(mapOf("categories" to seed.list("purchaseCategories"), "branches" to seed.list("branches").map { mapOf("id" to it.str("id"), "nameAr" to it.str("nameAr")) }))
    }
    route("POST", "purchases/extract") { req ->
        val file = multipart(req).firstOrNull { it.name == "file" } ?: return@route fail(400, "file_required")
        val read = readInvoice(file) ?: return@route ok(mapOf("ok" to false, "error" to "unreadable"))
        val numbers = setOf("subtotal", "vatAmount", "total")
        val fields = read.mapValues { (k, v) -> if (k in numbers) v.toDoubleOrNull() else v }
        ok(mapOf("ok" to true, "fields" to fields + ("confidence" to if (read.size >= 4) 0.9 else 0.5)))
    }
    route("POST", "purchases") { req ->
        if (!canRecord(req.user)) return@route fail(403, "no_purchases_access", mapOf("message" to "No access to purchases"))
        val parts = multipart(req)
        val fields = parts.filter { it.fileName == null }.associate { it.name to it.text }
        if (seed.list("purchaseCategories").none { it.str("id") == fields["categoryId"] }) return@route fail(400, "category_required", mapOf("message" to "Choose a category"))
        val total = fields["total"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: return@route fail(400, "total_invalid", mapOf("message" to "The total must be above zero"))
        val hasInvoice = fields["hasInvoice"] == "true"
        if (!hasInvoice && (fields["vatAmount"] != null || fields["subtotal"] != null)) return@route fail(400, "vat_without_invoice", mapOf("message" to "A purchase without an invoice has no VAT"))
        if (fields["allowDuplicate"] != "true" && fields["invoiceNumber"] != null) {
            purchases().firstOrNull {
                it.userId == req.user.id && it.fields["supplierNameText"] == fields["supplierNameText"] &&
                    it.fields["invoiceNumber"] == fields["invoiceNumber"] && it.total == total
            }?.let { return@route fail(409, "duplicate", mapOf("message" to "Invoice ${fields["invoiceNumber"]} was recorded already", "existingId" to it.id)) }
        }
        val row = PurchaseRow("pu" + (purchases().size + 1), req.user.id, fields, parts.firstOrNull { it.name == "file" }, Instant.now())
        purchases() += row
        ok(mapOf("purchaseId" to row.id))
    }
    route("GET", "purchases") { req ->
        ok(mapOf("purchases" to purchases().filter { it.userId == req.user.id }.sortedByDescending { it.createdAt }.map { p ->
            val cat = seed.list("purchaseCategories").firstOrNull { it.str("id") == p.fields["categoryId"] }
            mapOf(
                "id" to p.id, "purchaseDate" to p.fields["purchaseDate"], "total" to p.total, "status" to "SUBMITTED",
                "hasInvoice" to (p.fields["hasInvoice"] == "true"), "supplierNameText" to p.fields["supplierNameText"], "invoiceNumber" to p.fields["invoiceNumber"],
                "categoryNameAr" to cat.str("nameAr"), "categoryNameEn" to cat.str("nameEn"), "branchNameAr" to branch(p.fields["branchId"]).str("nameAr"),
                "fileType" to p.file?.contentType,
            )
        }))
    }

    fun holders() = seed.list("floatHolders").map { h ->
        val u = users.first { it.id == h.str("userId") }
        val toppedUp = topUps().filter { it.userId == u.id }.sumOf { it.amount }
        val spent = purchases().filter { it.userId == u.id }.sumOf { it.total }
        val low = h.int("lowThreshold")?.toDouble()
        mapOf(
            "userId" to u.id, "name" to u.name, "role" to u.role, "toppedUp" to toppedUp, "spent" to spent, "balance" to toppedUp - spent,
            "purchaseCount" to purchases().count { it.userId == u.id }, "lowThreshold" to low,
            "isLow" to (low != null && toppedUp - spent < low), "isNegative" to (toppedUp - spent < 0),
            "lastTopUpAt" to topUps().filter { it.userId == u.id }.maxOfOrNull { it.createdAt }?.toString(),
        )
    }
    route("GET", "floats") { req ->
        val manage = req.user.permissions.bool("canManageFloats") == true
        if (!manage && req.user.permissions.bool("canViewFloats") != true) return@route fail(403, "no_floats_access", mapOf("message" to "No access to floats"))
        ok(mapOf("canManage" to manage, "holders" to holders()))
    }
    route("GET", "floats/top-ups") { req ->
        ok(mapOf("topUps" to topUps().filter { it.userId == req.query["userId"] }.map {
            mapOf("id" to it.id, "amount" to it.amount, "transferredAt" to it.transferredAt, "reference" to it.reference, "note" to it.note,
                "createdByName" to it.createdBy, "createdAt" to it.createdAt.toString())
        }))
    }
    route("POST", "floats/top-ups") { req ->
        if (req.user.permissions.bool("canManageFloats") != true) return@route fail(403, "no_floats_access", mapOf("message" to "Only a float manager can record a transfer"))
        val holder = req.json.str("userId")
        if (seed.list("floatHolders").none { it.str("userId") == holder }) return@route fail(404, "holder_not_found", mapOf("message" to "No such float holder"))
        val amount = req.json.str("amount")?.toDoubleOrNull()?.takeIf { it > 0 } ?: return@route fail(400, "amount_invalid", mapOf("message" to "The amount must be above zero"))
        val row = TopUpRow("tu" + (topUps().size + 1), holder!!, amount, req.json.str("transferredAt") ?: Instant.now().toString(),
            req.json.str("reference"), req.json.str("note"), req.user.name, Instant.now())
        topUps() += row
        ok(mapOf("topUpId" to row.id))
    }
}
