// STAND-IN: the stand-in portal's work routes: tasks with comments, status moves and completion,
// delivery receipts confirmed line by line, and the branch's water readings with rechecks. Each
// action carries an operation key; a key already recorded answers with its first result. Not the
// real portal.
package sa.braritra.portal.stub

import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val taskStatuses = listOf("OPEN", "IN_PROGRESS", "BLOCKED", "DONE")

class WorkTaskRow(val id: String, val userId: String, val title: String, val description: String?, var status: String, val dueAt: Instant) {
    var version = 1
    var completionPendingReview = false
    var blockerNote: String? = null
    val history = mutableListOf<Map<String, Any?>>()
}

class WorkReceiptRow(val id: String, val userId: String, val seed: JsonElement) {
    var status = "PENDING"
    var version = 1
    var received: Map<String, Any?>? = null
}

class WaterReadingRow(val seed: JsonElement) {
    var original: Double? = null
    var latest: Double? = null
    var alertId: String? = null
    val history = mutableListOf<Map<String, Any?>>()
    fun inRange(v: Double) = v >= (seed.int("min") ?: Int.MIN_VALUE) && v <= (seed.int("max") ?: Int.MAX_VALUE)
}

class WaterRow(val id: String, val seed: JsonElement, val triggeredAt: Instant) {
    var submitted = false
    val readings = seed.list("readings").map { WaterReadingRow(it) }
}

@Suppress("UNCHECKED_CAST")
private fun <T> StandInPortal.kept(key: String, init: () -> T): T = state.getOrPut(key) { init() as Any } as T

fun StandInPortal.workTasks(): MutableList<WorkTaskRow> = kept("workTasks") {
    seed["work"].list("tasks").map {
        WorkTaskRow(it.str("id")!!, it.str("userId")!!, it.str("title")!!, it.str("description"), it.str("status")!!,
            Instant.now().plus((it.int("dueInHours") ?: 24).toLong(), ChronoUnit.HOURS))
    }.toMutableList()
}

fun StandInPortal.workReceipts(): MutableList<WorkReceiptRow> = kept("workReceipts") {
    seed["work"].list("receipts").map { WorkReceiptRow(it.str("id")!!, it.str("userId")!!, it) }.toMutableList()
}

private fun StandInPortal.water(): MutableList<WaterRow> = kept("water") {
    seed["work"].list("water").map { WaterRow(it.str("id")!!, it, Instant.now().minus(1, ChronoUnit.HOURS)) }.toMutableList()
}

fun StandInPortal.workRoutes() {
    val actions = { kept("workActions") { mutableMapOf<String, Map<String, Any?>>() } }
    val waterOps = { kept("waterOps") { mutableMapOf<String, Map<String, Any?>>() } }
    fun now() = Instant.now().toString()
    fun list(items: List<Map<String, Any?>>) = ok(mapOf("items" to items, "limited" to false, "limit" to 50, "serverTime" to now(), "readOnly" to true))
    fun taskJson(t: WorkTaskRow) = mapOf(
        "id" to t.id, "title" to t.title, "status" to t.status, "dueAt" to t.dueAt.toString(), "description" to t.description,
        "completionPendingReview" to t.completionPendingReview, "canSubmitCompletion" to (t.status != "DONE" && !t.completionPendingReview),
        "actionVersion" to t.version.toString(), "canComment" to true, "actionsEnabled" to true,
        "allowedStatuses" to if (t.status == "DONE") emptyList() else taskStatuses - t.status,
        "history" to t.history.reversed(), "assigneeName" to users.first { it.id == t.userId }.name,
        "overdue" to (t.status != "DONE" && t.dueAt.isBefore(Instant.now())), "blockerNote" to t.blockerNote,
    )
    fun receiptJson(r: WorkReceiptRow) = mapOf(
        "id" to r.id, "title" to r.seed.str("title"), "status" to r.status, "sourceKind" to r.seed.str("sourceKind"),
        "sourceRef" to r.seed.str("sourceRef"), "version" to r.version, "expected" to (r.seed as JsonObject)["expected"],
        "serverTime" to now(), "readOnly" to true, "canConfirm" to (r.status == "PENDING"), "received" to r.received,
    )
    fun waterJson(w: WaterRow) = mapOf(
        "id" to w.id, "title" to w.seed.str("title"), "titleEn" to w.seed.str("titleEn"), "branchId" to w.seed.str("branchId"),
        "triggerLabel" to w.seed.str("triggerLabel"), "triggeredAt" to w.triggeredAt.toString(),
        "status" to if (w.submitted) "SUBMITTED" else "PENDING", "mandatory" to (w.seed.bool("mandatory") == true),
        "blocking" to false, "canSubmit" to !w.submitted,
        "readings" to w.readings.map { r ->
            val state = when {
                r.latest == null -> "NOT_MEASURED"
                !r.inRange(r.latest!!) -> "OUT_OF_RANGE"
                r.history.size > 1 -> "RECHECK_IN_RANGE"
                else -> "RECORDED"
            }
            mapOf(
                "itemId" to r.seed.str("itemId"), "use" to r.seed.str("use"), "unit" to r.seed.str("unit"),
                "min" to r.seed.int("min"), "max" to r.seed.int("max"), "originalValue" to r.original, "latestValue" to r.latest,
                "state" to state, "alertId" to r.alertId, "canRecheck" to (state == "OUT_OF_RANGE"), "history" to r.history,
            )
        },
    )

    /** One action on [id] under the request's operation key: a recorded key answers again; [apply] refuses with a reply or changes the state. */
    fun act(req: Request, kind: String, id: String, apply: () -> Reply?): Reply {
        val key = req.json.str("operationKey")?.takeIf { it.isNotBlank() } ?: return fail(400, "operation_key_required")
        actions()[key]?.let { return if (it["entityId"] == id && it["kind"] == kind) ok(it) else fail(409, "operation_key_reused") }
        apply()?.let { return it }
        val receipt = mapOf("operationKey" to key, "kind" to kind, "entityId" to id, "committed" to true, "committedAt" to now())
        actions()[key] = receipt
        return ok(receipt)
    }
    fun taskAction(kind: String, change: (Request, WorkTaskRow, String) -> Reply?) = { req: Request ->
        val t = workTasks().firstOrNull { it.id == req.params["id"] && it.userId == req.user.id }
        if (t == null) fail(404, "not_found") else act(req, kind, t.id) {
            val text = (req.json.str("text") ?: req.json.str("evidence")).orEmpty().trim()
            when {
                req.json.str("expectedVersion") != t.version.toString() -> fail(409, "version_conflict")
                text.isEmpty() -> fail(400, "text_required")
                else -> change(req, t, text).also { if (it == null) t.version++ }
            }
        }
    }
    fun event(kind: String, u: StandInPortal.User, note: String?, from: String? = null, to: String? = null) = mapOf(
        "id" to "e" + System.nanoTime(), "kind" to kind, "userName" to u.name, "note" to note, "fromValue" to from, "toValue" to to, "createdAt" to now(),
    )

    route("GET", "work/tasks") { req -> list(workTasks().filter { it.userId == req.user.id }.map { taskJson(it) }) }
    route("GET", "work/tasks/{id}") { req ->
        val t = workTasks().firstOrNull { it.id == req.params["id"] && it.userId == req.user.id } ?: return@route fail(404, "not_found")
        list(listOf(taskJson(t)))
    }
    route("POST", "work/tasks/{id}/comments", handler = taskAction("TASK_COMMENT") { req, t, text -> t.history += event("COMMENT", req.user, text); null })
    route("POST", "work/tasks/{id}/status", handler = taskAction("TASK_STATUS") { req, t, text ->
        val to = req.json.str("status")
        if (to !in taskStatuses || to == t.status || t.status == "DONE") return@taskAction fail(400, "status_not_allowed")
        t.history += event("STATUS", req.user, text, t.status, to)
        t.status = to!!
        t.blockerNote = text.takeIf { to == "BLOCKED" }
        t.completionPendingReview = false
        null
    })
    route("POST", "work/tasks/{id}/complete", handler = taskAction("TASK_COMPLETE") { req, t, text ->
        if (t.status == "DONE" || t.completionPendingReview) return@taskAction fail(409, "completion_not_open")
        t.completionPendingReview = true
        t.history += event("COMMENT", req.user, text)
        null
    })
    route("GET", "work/receipts") { req ->
        list(workReceipts().filter { it.userId == req.user.id }.map { mapOf("id" to it.id, "title" to it.seed.str("title"), "status" to it.status) })
    }
    route("GET", "work/receipts/{id}") { req ->
        ok(receiptJson(workReceipts().firstOrNull { it.id == req.params["id"] && it.userId == req.user.id } ?: return@route fail(404, "not_found")))
    }
    route("POST", "work/receipts/{id}/confirm") { req ->
        val r = workReceipts().firstOrNull { it.id == req.params["id"] && it.userId == req.user.id } ?: return@route fail(404, "not_found")
        act(req, "RECEIPT_CONFIRM", r.id) {
            val expected = r.seed.list("expected")
            val lines = req.json.list("lines")
            val got = lines.mapNotNull { l -> l.str("quantity")?.toBigDecimalOrNull()?.let { (l.str("key") to l.str("unit")) to it } }.toMap()
            when {
                r.status != "PENDING" || req.json.int("expectedVersion") != r.version -> fail(409, "version_conflict")
                req.json.str("evidence").isNullOrBlank() -> fail(400, "evidence_required")
                lines.size != expected.size || expected.any { (it.str("key") to it.str("unit")) !in got } -> fail(400, "lines_invalid")
                else -> {
                    val rows = expected.map { e ->
                        val q = got.getValue(e.str("key") to e.str("unit"))
                        mapOf("key" to e.str("key"), "unit" to e.str("unit"), "receivedQuantity" to q.toPlainString(),
                            "difference" to (q - BigDecimal(e.str("quantity"))).stripTrailingZeros().toPlainString())
                    }
                    r.received = mapOf("receivedAt" to now(), "discrepancy" to if (rows.all { BigDecimal(it["difference"]) == BigDecimal.ZERO }) "MATCH" else "MISMATCH", "lines" to rows)
                    r.status = "CONFIRMED"
                    r.version++
                    null
                }
            }
        }
    }
    route("GET", "work/actions/{key}") { req -> ok(actions()[req.params["key"]] ?: return@route fail(404, "not_found")) }

    route("GET", "work/water") { req ->
        ok(mapOf("enabled" to true, "serverTime" to now(), "instances" to water().filter { it.seed.str("branchId") == req.user.branchId }.map { waterJson(it) }))
    }
    fun waterAction(req: Request, apply: (WaterRow, String) -> Reply?): Reply {
        val w = water().firstOrNull { it.id == req.params["id"] && it.seed.str("branchId") == req.user.branchId } ?: return fail(404, "not_found")
        val key = req.json.str("operationKey")?.takeIf { it.isNotBlank() } ?: return fail(400, "operation_key_required")
        waterOps()[key]?.let { return if (it["instanceId"] == w.id) ok(it) else fail(409, "operation_key_reused") }
        apply(w, key)?.let { return it }
        val proof = mapOf("instanceId" to w.id, "operationKey" to key, "committed" to true, "committedAt" to now())
        waterOps()[key] = proof
        return ok(proof)
    }
    route("POST", "work/water/{id}/readings") { req ->
        waterAction(req) { w, _ ->
            val values = (req.json as JsonObject)["values"]?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.doubleOrNull }
            when {
                w.submitted -> fail(409, "already_submitted")
                values.keys != w.readings.map { it.seed.str("itemId") }.toSet() || values.values.any { it == null || it < 0 } -> fail(400, "values_invalid")
                else -> {
                    w.readings.forEach { r ->
                        val v = values.getValue(r.seed.str("itemId")!!)!!
                        r.original = v; r.latest = v
                        r.history += mapOf("value" to v, "at" to now(), "note" to "")
                        if (!r.inRange(v)) r.alertId = "a-${w.id}-${r.seed.str("itemId")}"
                    }
                    w.submitted = true
                    null
                }
            }
        }
    }
    route("POST", "work/water/{id}/alerts/{alertId}/recheck") { req ->
        waterAction(req) { w, _ ->
            val r = w.readings.firstOrNull { it.alertId == req.params["alertId"] && !it.inRange(it.latest!!) }
            val v = req.json.str("value")?.toDoubleOrNull()
            val note = req.json.str("note").orEmpty().trim()
            when {
                r == null -> fail(409, "alert_closed")
                v == null || v < 0 -> fail(400, "value_invalid")
                note.isEmpty() -> fail(400, "note_required")
                else -> { r.latest = v; r.history += mapOf("value" to v, "at" to now(), "note" to note); null }
            }
        }
    }
    route("GET", "work/water/{id}/operations/{key}") { req ->
        ok(waterOps()[req.params["key"]]?.takeIf { it["instanceId"] == req.params["id"] } ?: return@route fail(404, "water_operation_not_recorded"))
    }
}
