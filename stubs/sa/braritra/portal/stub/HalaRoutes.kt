// STAND-IN: the stand-in portal's hala routes: types, receipts sent with their lines and photo,
// the log and a receipt's detail. Not the real portal.
package sa.braritra.portal.stub

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class HalaReceiptRow(val id: String, val userId: String, val note: String, val photo: ByteArray?, val lines: List<Pair<String, Double>>, val receivedAt: Instant)

@Suppress("UNCHECKED_CAST")
fun StandInPortal.halaReceipts(): MutableList<HalaReceiptRow> = state.getOrPut("hala") { mutableListOf<HalaReceiptRow>() } as MutableList<HalaReceiptRow>

fun StandInPortal.halaRoutes() {
    fun type(id: String) = seed.list("halaTypes").first { it.str("id") == id }
    fun row(r: HalaReceiptRow): Map<String, Any?> {
        val u = users.first { it.id == r.userId }
        return mapOf(
            "id" to r.id, "receivedAt" to r.receivedAt.toString(), "note" to r.note,
            "photoUrl" to r.photo?.let { "http://127.0.0.1:$port/op/media/hala-${r.id}.jpg" },
            "branch" to branch(u.branchId)?.let { mapOf("id" to it.str("id"), "nameAr" to it.str("nameAr"), "nameEn" to it.str("nameEn")) },
            "receivedBy" to mapOf("id" to u.id, "name" to u.name), "itemCount" to r.lines.size,
        )
    }
    route("GET", "hala/types") { ok(mapOf("types" to seed.list("halaTypes"))) }
    route("POST", "hala/receipts") { req ->
        val parts = multipart(req)
        val items = runCatching { Json.parseToJsonElement(parts.text("items") ?: "").jsonArray }.getOrNull() ?: return@route fail(400, "items_invalid_json")
        if (items.isEmpty()) return@route fail(400, "items_missing")
        val lines = items.map { i ->
            val id = i.str("halaTypeId")
            val qty = (i as JsonObject)["quantity"]?.jsonPrimitive?.doubleOrNull
            if (seed.list("halaTypes").none { it.str("id") == id } || qty == null || qty <= 0) return@route fail(400, "items_invalid_json")
            id!! to qty
        }
        val photo = parts.firstOrNull { it.name == "mainPhoto" && it.bytes.isNotEmpty() }?.bytes ?: return@route fail(400, "main_photo_required")
        val r = HalaReceiptRow("hr" + (halaReceipts().size + 1), req.user.id, parts.text("note").orEmpty(), photo, lines, Instant.now())
        halaReceipts() += r
        ok(mapOf("id" to r.id))
    }
    route("GET", "hala/receipts") { req ->
        if (req.user.permissions.bool("canViewHalaReceipts") != true) return@route fail(403, "no_hala_reports_access")
        ok(mapOf("receipts" to halaReceipts().sortedByDescending { it.receivedAt }.map { row(it) }))
    }
    route("GET", "hala/receipts/{id}") { req ->
        val r = halaReceipts().firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        ok(mapOf("receipt" to row(r) + ("items" to r.lines.mapIndexed { i, (t, q) ->
            mapOf("id" to "${r.id}-$i", "halaType" to type(t), "quantity" to q, "unit" to type(t).str("unit"))
        })))
    }
}
