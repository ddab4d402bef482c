// STAND-IN: the stand-in portal's staff routes (shift week, violations, notifications, profile
// photo), computed from stubs/seed.json and the state the calls change. Not the real portal.
package sa.braritra.portal.stub

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One attendance day of a user: what check-in and check-out recorded. */
class AttendanceRecord(val date: LocalDate, var checkInAt: Instant? = null, var checkOutAt: Instant? = null, var lateMinutes: Int = 0) {
    var mock = false
    var lat: Double? = null
    var lng: Double? = null
}

class ViolationRow(val seed: JsonElement, val userId: String, val date: LocalDate, var status: String, val deadline: Instant) {
    val id get() = seed.str("id")!!
    var acknowledgedAt: Instant? = null
    var reply: String? = null
    var repliedAt: Instant? = null
    var excuseCategory: String? = null
    var excuseReason: String? = null
    var excuseCheckoutAt: String? = null
}

class NotificationRow(val id: String, val userId: String, val titleAr: String, val title: String, val body: String, val sentAt: Instant, var readAt: Instant?, val payload: JsonElement?)

/** The seed's time zone, else this machine's, which the phone under test shares. */
val StandInPortal.zone: ZoneId get() = seed.str("timezone")?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()

fun StandInPortal.today(): LocalDate = LocalDate.now(zone)

fun StandInPortal.seedUser(id: String): JsonObject = seed.list("users").first { it.str("id") == id } as JsonObject

fun StandInPortal.branch(id: String?): JsonElement? = seed.list("branches").firstOrNull { it.str("id") == id }

@Suppress("UNCHECKED_CAST")
fun StandInPortal.attendance(userId: String): MutableMap<LocalDate, AttendanceRecord> =
    state.getOrPut("attendance:$userId") { mutableMapOf<LocalDate, AttendanceRecord>() } as MutableMap<LocalDate, AttendanceRecord>

@Suppress("UNCHECKED_CAST")
fun StandInPortal.violations(userId: String): MutableList<ViolationRow> =
    state.getOrPut("violations:$userId") {
        val now = Instant.now()
        seedUser(userId).list("violations").map { v ->
            val date = today().minusDays((v.int("daysAgo") ?: 0).toLong())
            ViolationRow(v, userId, date, v.str("status") ?: "NOTIFIED", now.plus((v.int("excuseHours") ?: 48).toLong(), ChronoUnit.HOURS))
        }.toMutableList()
    } as MutableList<ViolationRow>

@Suppress("UNCHECKED_CAST")
fun StandInPortal.notifications(userId: String): MutableList<NotificationRow> =
    state.getOrPut("notifications:$userId") {
        val now = Instant.now()
        seedUser(userId).list("notifications").map { n ->
            val sent = now.minus((n.int("minutesAgo") ?: 0).toLong(), ChronoUnit.MINUTES)
            NotificationRow(n.str("id")!!, userId, n.str("titleAr")!!, n.str("title")!!, n.str("body")!!, sent,
                if (n.bool("read") == true) sent else null, (n as JsonObject)["dataPayload"])
        }.toMutableList()
    } as MutableList<NotificationRow>

/** The user's shift on [date] from the seed's weekly pattern: (start, end) instants, or null on a day off. */
fun StandInPortal.shiftOn(userId: String, date: LocalDate): Pair<Instant, Instant>? {
    val week = seedUser(userId)["week"] ?: return null
    if (week.list("off").any { it.toString().trim('"') == date.dayOfWeek.name }) return null
    val start = LocalTime.parse(week.str("start"))
    val end = LocalTime.parse(week.str("end"))
    val startAt = date.atTime(start).atZone(zone).toInstant()
    val endDate = if (end.isAfter(start)) date else date.plusDays(1)
    return startAt to endDate.atTime(end).atZone(zone).toInstant()
}

fun StandInPortal.violationJson(v: ViolationRow): Map<String, Any?> {
    val s = v.seed as JsonObject
    val open = v.status == "NOTIFIED" && Instant.now().isBefore(v.deadline)
    return s.filterKeys { it !in setOf("daysAgo", "excuseHours", "status", "canExcuse", "canReply") } + mapOf(
        "date" to v.date.toString(),
        "status" to v.status,
        "notifiedAt" to v.date.atStartOfDay(zone).plusHours(20).toInstant().toString(),
        "acknowledgedAt" to v.acknowledgedAt?.toString(),
        "reply" to v.reply,
        "repliedAt" to v.repliedAt?.toString(),
        "excuseCategory" to v.excuseCategory,
        "excuseDeadline" to v.deadline.toString(),
        "canExcuse" to (open && s.bool("canExcuse") == true),
        "canReply" to (v.reply == null && s.bool("canReply") == true),
    )
}

fun StandInPortal.staffRoutes() {
    route("GET", "shift/week") { req ->
        val u = req.user
        val sunday = today().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        val b = branch(u.branchId)
        val days = (0L until 7L).map { i ->
            val date = sunday.plusDays(i)
            val shift = shiftOn(u.id, date)
            val rec = attendance(u.id)[date]
            if (shift == null) mapOf("date" to date.toString(), "kind" to "off")
            else mapOf(
                "date" to date.toString(), "kind" to "shift",
                "start" to shift.first.atZone(zone).toLocalTime().toString(), "end" to shift.second.atZone(zone).toLocalTime().toString(),
                "startAt" to shift.first.toString(), "endAt" to shift.second.toString(),
                "hours" to ChronoUnit.HOURS.between(shift.first, shift.second).toInt(),
                "branch" to b.str("nameAr"), "branchEn" to b.str("nameEn"),
                "checkedIn" to (rec?.checkInAt != null), "checkedOut" to (rec?.checkOutAt != null),
            )
        }
        val fences = listOfNotNull(b).map {
            mapOf("id" to it.str("id"), "nameAr" to it.str("nameAr"), "nameEn" to it.str("nameEn"),
                "lat" to (it as JsonObject)["lat"], "lng" to it["lng"], "radiusM" to it.int("radiusM"), "isPrimary" to true)
        }
        ok(mapOf("days" to days, "geofences" to fences))
    }
    route("GET", "violations") { req -> ok(mapOf("violations" to violations(req.user.id).map { violationJson(it) })) }
    route("GET", "notifications") { req ->
        val rows = notifications(req.user.id).sortedByDescending { it.sentAt }
        val ar = req.user.locale?.startsWith("ar") == true
        ok(mapOf(
            "notifications" to rows.map {
                mapOf("id" to it.id, "notificationId" to "msg-" + it.id, "title" to if (ar) it.titleAr else it.title, "body" to it.body,
                    "sentAt" to it.sentAt.toString(), "readAt" to it.readAt?.toString(), "dataPayload" to it.payload)
            },
            "unread" to rows.count { it.readAt == null },
        ))
    }
    route("POST", "notifications/{id}/read") { req ->
        val n = notifications(req.user.id).firstOrNull { it.id == req.params["id"] } ?: return@route fail(404, "not_found")
        if (n.readAt == null) n.readAt = Instant.now()
        ok(mapOf("readAt" to n.readAt.toString()))
    }
    route("POST", "notifications/read-all") { req ->
        val unread = notifications(req.user.id).filter { it.readAt == null }
        unread.forEach { it.readAt = Instant.now() }
        ok(mapOf("updated" to unread.size))
    }
    route("GET", "me/photo") { req -> ok(mapOf("photoUrl" to state["photo:${req.user.id}"]?.let { "http://127.0.0.1:$port/op/media/photo-${req.user.id}.jpg" })) }
    route("POST", "me/photo") { req ->
        val photo = multipart(req).firstOrNull { it.name == "photo" && it.bytes.isNotEmpty() } ?: return@route fail(400, "photo_required")
        state["photo:${req.user.id}"] = photo.bytes
        ok(mapOf("photoUrl" to "http://127.0.0.1:$port/op/media/photo-${req.user.id}.jpg"))
    }
}
