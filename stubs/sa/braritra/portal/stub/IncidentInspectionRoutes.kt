// STAND-IN: the stand-in portal's incident and branch inspection routes, computed from
// stubs/seed.json and the reports sent. Not the real portal.
package sa.braritra.portal.stub

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray

class IncidentRow(val id: String, val userId: String, val expectedEndAt: Instant, val triggeredAt: Instant) {
    var status = "PENDING"
    var categoryId: String? = null
    var reason: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var photo: ByteArray? = null
}

class InspectionRow(
    val id: String, val branchId: String, val inspectorId: String, val visitedAt: Instant, val scores: List<Int>, val areaNotes: List<String>,
    val note: String, val photos: List<ByteArray>,
) {
    class Note(val id: String, val employeeId: String, val category: String, val note: String, val photo: ByteArray?, var converted: Boolean = false)
    val notes = mutableListOf<Note>()
}

@Suppress("UNCHECKED_CAST")
fun StandInPortal.incidents(): MutableList<IncidentRow> = state.getOrPut("incidents") { mutableListOf<IncidentRow>() } as MutableList<IncidentRow>

/** A shift of [email] ended without checkout: the portal asks for the incident report. */
fun StandInPortal.raiseIncident(email: String): IncidentRow =
    IncidentRow("inc" + (incidents().size + 1), user(email).id, Instant.now().minus(2, ChronoUnit.HOURS), Instant.now()).also { incidents() += it }

@Suppress("UNCHECKED_CAST")
fun StandInPortal.inspections(): MutableList<InspectionRow> = state.getOrPut("inspections") {
    seed.list("inspections").map { i ->
        InspectionRow(i.str("id")!!, i.str("branchId")!!, i.str("inspector")!!, Instant.now().minus((i.int("daysAgo") ?: 0).toLong(), ChronoUnit.DAYS),
            listOf(i.int("cleanliness")!!, i.int("quality")!!, i.int("operations")!!), listOf("", "", ""), i.str("note").orEmpty(), emptyList()).also { row ->
            i.list("notes").forEach { n -> row.notes += InspectionRow.Note(n.str("id")!!, n.str("employee")!!, n.str("category")!!, n.str("note")!!, null) }
        }
    }.toMutableList()
} as MutableList<InspectionRow>

private val AREAS = listOf("cleanliness", "quality", "operations")

fun StandInPortal.incidentInspectionRoutes() {
    route("GET", "incidents/pending") { req ->
        val row = incidents().firstOrNull { it.userId == req.user.id && it.status in setOf("PENDING", "NEEDS_MORE_INFO") }
        ok(mapOf(
            "incident" to row?.let {
                mapOf("id" to it.id, "kind" to "MISSED_CHECKOUT", "status" to it.status, "expectedEndAt" to it.expectedEndAt.toString(),
                    "triggeredAt" to it.triggeredAt.toString(), "reason" to it.reason, "categoryId" to it.categoryId)
            },
            "categories" to seed.list("incidentCategories"),
        ))
    }
    route("POST", "incidents/{id}/submit") { req ->
        val row = incidents().firstOrNull { it.id == req.params["id"] && it.userId == req.user.id } ?: return@route fail(404, "not_found")
        val parts = multipart(req)
        val category = parts.text("categoryId")
        val reason = parts.text("reason")?.trim()
        val lat = parts.text("lat")?.toDoubleOrNull()
        val lng = parts.text("lng")?.toDoubleOrNull()
        if (seed.list("incidentCategories").none { it.str("id") == category } || reason.isNullOrEmpty() || lat == null || lng == null) {
            return@route fail(400, "validation_failed")
        }
        row.categoryId = category; row.reason = reason; row.lat = lat; row.lng = lng
        row.photo = parts.firstOrNull { it.name == "evidencePhoto" && it.bytes.isNotEmpty() }?.bytes
        row.status = "SUBMITTED"
        ok(mapOf("ok" to true))
    }

    fun inspectionItem(i: InspectionRow) = mapOf(
        "id" to i.id, "branchName" to branch(i.branchId).str("nameEn"), "inspectorName" to users.first { it.id == i.inspectorId }.name,
        "visitedAt" to i.visitedAt.toString(), "cleanlinessScore" to i.scores[0], "qualityScore" to i.scores[1], "operationsScore" to i.scores[2],
        "average" to i.scores.average(), "noteCount" to i.notes.size,
    )
    route("GET", "inspections") { req ->
        if (req.user.permissions.bool("canInspectBranches") != true) return@route fail(403, "no_inspection_access")
        val month = YearMonth.now()
        val thisMonth = inspections().filter { YearMonth.from(it.visitedAt.atZone(ZoneId.systemDefault())) == month }
        ok(mapOf(
            "month" to thisMonth.groupBy { it.branchId }.map { (b, rows) ->
                mapOf("branchId" to b, "branchName" to branch(b).str("nameEn"), "count" to rows.size) +
                    AREAS.mapIndexed { k, area -> area to rows.map { it.scores[k] }.average() }
            },
            "items" to inspections().sortedByDescending { it.visitedAt }.map { inspectionItem(it) },
        ))
    }
    route("GET", "inspections/form-data") { req ->
        if (req.user.permissions.bool("canInspectBranches") != true) return@route fail(403, "no_inspection_access")
        ok(mapOf(
            "branches" to seed.list("branches").map { mapOf("id" to it.str("id"), "name" to it.str("nameEn")) },
            "employees" to users.map { mapOf("id" to it.id, "name" to it.name, "branchIds" to listOfNotNull(it.branchId)) },
            "categories" to seed.list("inspectionCategories"),
        ))
    }
    route("POST", "inspections") { req ->
        val parts = multipart(req)
        val branchId = parts.text("branchId")
        if (branch(branchId) == null) return@route fail(400, "branch_required")
        val scores = AREAS.map { parts.text("${it}Score")?.toIntOrNull() }
        if (scores.any { it == null || it !in 1..5 }) return@route fail(400, "scores_invalid")
        val manifest = runCatching { Json.parseToJsonElement(parts.text("notes") ?: "[]").jsonArray }.getOrNull() ?: return@route fail(400, "notes_invalid")
        val row = InspectionRow("in" + (inspections().size + 1), branchId!!, req.user.id, Instant.now(), scores.map { it!! },
            AREAS.map { parts.text("${it}Note").orEmpty() }, parts.text("note").orEmpty(), parts.filter { it.name == "photo" }.map { it.bytes })
        manifest.forEachIndexed { i, n ->
            if (users.none { it.id == n.str("employeeId") } || n.str("note").isNullOrBlank()) return@route fail(400, "note_invalid")
            row.notes += InspectionRow.Note("nt" + (inspections().sumOf { it.notes.size } + i + 1), n.str("employeeId")!!, n.str("category")!!, n.str("note")!!,
                parts.firstOrNull { it.name == "notePhoto:$i" }?.bytes)
        }
        inspections() += row
        ok(mapOf("id" to row.id))
    }
    route("GET", "inspections/{id}") { req ->
        val i = inspections().firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        val labels = seed.list("inspectionCategories").associate { it.str("key") to it.str("label") }
        ok(inspectionItem(i) + mapOf(
            "note" to i.note,
            "photoUrls" to i.photos.indices.map { "http://127.0.0.1:$port/op/media/inspection-${i.id}-$it.jpg" },
            "scores" to AREAS.mapIndexed { k, area -> mapOf("key" to area, "label" to area.replaceFirstChar { it.uppercase() }, "score" to i.scores[k], "note" to i.areaNotes[k]) },
            "canConvert" to (req.user.role in setOf("OWNER", "ADMIN", "SUPERVISOR")),
            "notes" to i.notes.map { n ->
                mapOf("id" to n.id, "employeeName" to users.first { it.id == n.employeeId }.name, "category" to n.category,
                    "categoryLabel" to (labels[n.category] ?: n.category), "note" to n.note, "converted" to n.converted)
            },
        ))
    }
    route("POST", "inspections/notes/{noteId}/convert") { req ->
        val n = inspections().flatMap { it.notes }.firstOrNull { it.id == req.params["noteId"] } ?: return@route fail(404, "not_found")
        n.converted = true
        ok(mapOf("ok" to true))
    }
}
