// STAND-IN: the stand-in portal's checklist routes: the pending checklist and its submit, the
// reports of recent instances, reminders, and the alerts of values outside their bounds. Not the
// real portal.
package sa.braritra.portal.stub

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ChecklistRow(
    val id: String, val templateId: String, val cashierId: String, val triggerLabel: String, val triggeredAt: Instant,
    var status: String, var submittedAt: Instant? = null,
) {
    val responses = mutableMapOf<String, JsonElement>()
    val photos = mutableMapOf<String, ByteArray>()
    var reminders = 0
}

class ChecklistAlertRow(val id: String, val instance: ChecklistRow, val itemId: String, val actual: Double, val bound: String, val boundValue: Double, val triggeredAt: Instant) {
    var status = "OPEN"
    var firstViewedAt: Instant? = null
    var firstViewedBy: String? = null
    var resolvedAt: Instant? = null
    var resolvedBy: String? = null
    val timeline = mutableListOf<Map<String, Any?>>()
}

@Suppress("UNCHECKED_CAST")
fun StandInPortal.checklists(): MutableList<ChecklistRow> = state.getOrPut("checklists") {
    seed.list("checklistInstances").map { c ->
        ChecklistRow(c.str("id")!!, c.str("templateId")!!, c.str("cashier")!!, c.str("triggerLabel")!!,
            Instant.now().minus((c.int("hoursAgo") ?: 0).toLong(), ChronoUnit.HOURS), c.str("status")!!).also { row ->
            (c as JsonObject)["responses"]?.jsonObject?.let { row.responses.putAll(it) }
            if (row.status == "SUBMITTED") row.submittedAt = row.triggeredAt.plus(20, ChronoUnit.MINUTES)
        }
    }.toMutableList().also { rows -> rows.filter { it.status == "SUBMITTED" }.forEach { raiseAlerts(it) } }
} as MutableList<ChecklistRow>

@Suppress("UNCHECKED_CAST")
fun StandInPortal.checklistAlerts(): MutableList<ChecklistAlertRow> =
    state.getOrPut("checklistAlerts") { mutableListOf<ChecklistAlertRow>() } as MutableList<ChecklistAlertRow>

private fun StandInPortal.template(id: String) = seed.list("checklistTemplates").first { it.str("id") == id } as JsonObject

/** Sends [email] a checklist to fill now, as the portal's schedule would. */
fun StandInPortal.issueChecklist(email: String, templateId: String = "t-open"): ChecklistRow =
    ChecklistRow("ci" + (checklists().size + 1), templateId, user(email).id, "Now", Instant.now(), "PENDING").also { checklists() += it }

/** Every NUMBER answer outside its item's bounds raises an alert. */
private fun StandInPortal.raiseAlerts(row: ChecklistRow) {
    template(row.templateId).list("items").forEach { item ->
        val v = row.responses[item.str("id")]?.jsonPrimitive?.doubleOrNull ?: return@forEach
        val min = (item as JsonObject)["min"]?.jsonPrimitive?.doubleOrNull
        val max = item["max"]?.jsonPrimitive?.doubleOrNull
        val (bound, limit) = when {
            max != null && v > max -> "MAX" to max
            min != null && v < min -> "MIN" to min
            else -> return@forEach
        }
        checklistAlerts() += ChecklistAlertRow("al" + (checklistAlerts().size + 1), row, item.str("id")!!, v, bound, limit, row.submittedAt ?: Instant.now())
    }
}

private fun StandInPortal.templateJson(id: String): JsonObject {
    val t = template(id)
    return JsonObject(t + ("items" to json(t.list("items").map { JsonObject((it as JsonObject).filterKeys { k -> k != "min" && k != "max" }) })))
}

private fun StandInPortal.branchBrief(u: StandInPortal.User) = branch(u.branchId)?.let { mapOf("id" to it.str("id"), "nameAr" to it.str("nameAr"), "nameEn" to it.str("nameEn")) }

private fun StandInPortal.alertJson(a: ChecklistAlertRow): Map<String, Any?> {
    val item = template(a.instance.templateId).list("items").first { it.str("id") == a.itemId }
    val t = template(a.instance.templateId)
    val cashier = users.first { it.id == a.instance.cashierId }
    return mapOf(
        "id" to a.id, "triggeredAt" to a.triggeredAt.toString(), "actualValue" to a.actual, "bound" to a.bound, "boundValue" to a.boundValue,
        "status" to a.status, "firstViewedAt" to a.firstViewedAt?.toString(), "firstViewedByName" to a.firstViewedBy,
        "resolvedAt" to a.resolvedAt?.toString(), "resolvedByName" to a.resolvedBy, "cashierName" to cashier.name,
        "itemLabelAr" to item.str("labelAr"), "itemLabelEn" to item.str("labelEn"), "templateNameAr" to t.str("nameAr"), "templateNameEn" to t.str("nameEn"),
        "branchNameAr" to branch(cashier.branchId).str("nameAr"), "branchNameEn" to branch(cashier.branchId).str("nameEn"),
    )
}

private fun canViewReports(u: StandInPortal.User) = u.permissions.bool("canViewChecklistReports") == true

fun StandInPortal.checklistRoutes() {
    route("GET", "checklists/pending") { req ->
        val row = checklists().firstOrNull { it.cashierId == req.user.id && it.status == "PENDING" }
        ok(mapOf("instance" to row?.let {
            mapOf("id" to it.id, "triggerLabel" to it.triggerLabel, "triggeredAt" to it.triggeredAt.toString(),
                "branch" to branchBrief(req.user), "template" to templateJson(it.templateId))
        }))
    }
    route("POST", "checklists/{id}/submit") { req ->
        val row = checklists().firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        if (row.cashierId != req.user.id) return@route fail(403, "not_your_checklist")
        if (row.status != "PENDING") return@route fail(409, "already_submitted")
        val parts = multipart(req)
        val answers = runCatching { Json.parseToJsonElement(parts.text("responsesJson")?.also { require(!rawControlInString(it)) } ?: "{}").jsonObject }.getOrNull()
            ?: return@route fail(400, "response_invalid")
        val values = answers.mapValues { (it.value as? JsonObject)?.get("value") }
        val photos = parts.filter { it.name.startsWith("photo:") && it.bytes.isNotEmpty() }.associate { it.name.removePrefix("photo:") to it.bytes }
        for (item in template(row.templateId).list("items")) {
            val id = item.str("id")!!
            val v = values[id] as? JsonPrimitive
            val missing = if (item.str("kind") == "PHOTO") id !in photos else v == null || (v.isString && v.content.isBlank())
            if (item.bool("required") == true && missing) return@route fail(400, if (item.str("kind") == "PHOTO") "photo_required" else "required_missing")
            if (v == null) continue
            val valid = when (item.str("kind")) {
                "NUMBER" -> v.doubleOrNull != null
                "YESNO" -> v.booleanOrNull != null
                "CHOICE" -> item.list("choicesJson").any { it.str("value") == v.content }
                else -> true
            }
            if (!valid) return@route fail(400, if (item.str("kind") == "CHOICE") "choice_invalid" else "response_invalid")
        }
        values.forEach { (k, v) -> if (v != null) row.responses[k] = v }
        row.photos.putAll(photos)
        row.status = "SUBMITTED"
        row.submittedAt = Instant.now()
        raiseAlerts(row)
        ok(mapOf("ok" to true))
    }
    route("GET", "checklists/recent") { req ->
        if (!canViewReports(req.user)) return@route ok(mapOf("canView" to false, "instances" to emptyList<Any>()))
        ok(mapOf("canView" to true, "instances" to checklists().sortedByDescending { it.triggeredAt }.map { row ->
            val t = template(row.templateId)
            val cashier = users.first { it.id == row.cashierId }
            mapOf("id" to row.id, "status" to row.status, "triggerLabel" to row.triggerLabel, "triggeredAt" to row.triggeredAt.toString(),
                "submittedAt" to row.submittedAt?.toString(), "templateNameAr" to t.str("nameAr"), "templateNameEn" to t.str("nameEn"),
                "branchNameAr" to branch(cashier.branchId).str("nameAr"), "branchNameEn" to branch(cashier.branchId).str("nameEn"), "cashierName" to cashier.name)
        }))
    }
    route("GET", "checklists/{id}") { req ->
        if (!canViewReports(req.user)) return@route fail(403, "forbidden")
        val row = checklists().firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        val cashier = users.first { it.id == row.cashierId }
        val ids = row.responses.keys + row.photos.keys
        ok(mapOf(
            "id" to row.id, "status" to row.status, "triggerLabel" to row.triggerLabel, "triggeredAt" to row.triggeredAt.toString(),
            "submittedAt" to row.submittedAt?.toString(), "branch" to branchBrief(cashier), "cashierName" to cashier.name,
            "template" to templateJson(row.templateId),
            "responses" to ids.associateWith { id ->
                mapOf("value" to row.responses[id], "photoUrl" to if (id in row.photos) "/op/media/checklist-${row.id}-$id.jpg" else null)
            },
        ))
    }
    route("POST", "checklists/{id}/remind") { req ->
        val row = checklists().firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        if (row.status != "PENDING") return@route fail(409, "already_submitted")
        row.reminders++
        ok(mapOf("ok" to true))
    }
    route("GET", "checklist-alerts") { req ->
        checklists()
        if (!canViewReports(req.user)) return@route ok(mapOf("canView" to false, "alerts" to emptyList<Any>()))
        val status = req.query["status"] ?: "ALL"
        ok(mapOf("canView" to true, "alerts" to checklistAlerts().filter { status == "ALL" || it.status == status }.map { alertJson(it) }))
    }
    route("GET", "checklist-alerts/{id}") { req ->
        checklists()
        val a = checklistAlerts().firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        if (a.firstViewedAt == null) {
            a.firstViewedAt = Instant.now(); a.firstViewedBy = req.user.name
            if (a.status == "OPEN") a.status = "ACKNOWLEDGED"
        }
        a.timeline += mapOf("kind" to "VIEWED", "userName" to req.user.name, "createdAt" to Instant.now().toString())
        val item = template(a.instance.templateId).list("items").first { it.str("id") == a.itemId }
        val t = template(a.instance.templateId)
        val cashier = users.first { it.id == a.instance.cashierId }
        ok(alertJson(a) + mapOf(
            "item" to mapOf("id" to a.itemId, "labelAr" to item.str("labelAr"), "labelEn" to item.str("labelEn")),
            "template" to mapOf("id" to t.str("id"), "nameAr" to t.str("nameAr"), "nameEn" to t.str("nameEn")),
            "branch" to branchBrief(cashier), "timeline" to a.timeline,
        ))
    }
    route("POST", "checklist-alerts/{id}/action") { req ->
        val a = checklistAlerts().firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        val note = req.json.str("noteText")?.trim()
        if (note.isNullOrEmpty()) return@route fail(400, "note_required")
        a.timeline += mapOf("kind" to "ACTION_WRITTEN", "userName" to req.user.name, "noteText" to note, "createdAt" to Instant.now().toString())
        a.status = "RESOLVED"; a.resolvedAt = Instant.now(); a.resolvedBy = req.user.name
        ok(mapOf("ok" to true, "status" to a.status))
    }
}

/** A JSON parser refuses a raw control character inside a string (RFC 8259), as the portal does; kotlinx's lets it through. */
private fun rawControlInString(text: String): Boolean {
    var inString = false
    var escaped = false
    for (c in text) when {
        escaped -> escaped = false
        inString && c == '\\' -> escaped = true
        c == '"' -> inString = !inString
        inString && c < ' ' -> return true
    }
    return false
}
