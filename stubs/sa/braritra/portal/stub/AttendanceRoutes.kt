// STAND-IN: the stand-in portal's attendance routes: today, check-in and check-out against the
// branch geofence of stubs/seed.json. Not the real portal.
package sa.braritra.portal.stub

import java.time.Duration
import java.time.Instant
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

private fun JsonObject.double(key: String) = this[key]?.jsonPrimitive?.doubleOrNull

fun StandInPortal.attendanceRoutes() {
    route("GET", "attendance/today") { req -> ok(today(req.user)) }
    route("POST", "attendance/check-in") { req ->
        val u = req.user
        val b = branch(u.branchId) as? JsonObject ?: return@route fail(400, "no_branch_assigned")
        val rec = attendance(u.id).getOrPut(today()) { AttendanceRecord(today()) }
        if (rec.checkInAt != null) return@route fail(409, "already_checked_in")
        val body = req.json as JsonObject
        val distance = metres(body.double("lat")!!, body.double("lng")!!, b.double("lat")!!, b.double("lng")!!).roundToInt()
        val radius = b.int("radiusM")!!
        if (distance > radius) return@route fail(403, "outside_geofence", mapOf("distanceM" to distance, "radiusM" to radius, "branchName" to b.str("nameAr")))
        val now = Instant.now()
        rec.checkInAt = now
        rec.mock = body.bool("mockLocationFlag") == true
        rec.lat = body.double("lat"); rec.lng = body.double("lng")
        rec.lateMinutes = shiftOn(u.id, rec.date)?.let { Duration.between(it.first, now).toMinutes().toInt().coerceAtLeast(0) } ?: 0
        ok(mapOf("attendance" to attendanceJson(u, rec), "branch" to branchGeo(b), "flagged" to rec.mock, "distanceM" to distance))
    }
    route("POST", "attendance/check-out") { req ->
        val u = req.user
        val rec = attendance(u.id)[today()]
        if (rec?.checkInAt == null) return@route fail(409, "not_checked_in")
        if (rec.checkOutAt != null) return@route fail(409, "already_checked_out")
        val body = req.json as JsonObject
        val b = branch(u.branchId) as JsonObject
        val distance = metres(body.double("lat")!!, body.double("lng")!!, b.double("lat")!!, b.double("lng")!!).roundToInt()
        val outside = distance > b.int("radiusM")!!
        rec.checkOutAt = Instant.now()
        ok(mapOf("attendance" to attendanceJson(u, rec), "flagged" to outside, "outsideGeofence" to outside, "distanceM" to if (outside) distance else null))
    }
}

private fun branchGeo(b: JsonObject) = mapOf("id" to b.str("id"), "nameAr" to b.str("nameAr"), "lat" to b["lat"], "lng" to b["lng"], "geofenceRadiusM" to b.int("radiusM"))

private fun StandInPortal.today(u: StandInPortal.User): Map<String, Any?> {
    val date = today()
    val shift = shiftOn(u.id, date)
    val rec = attendance(u.id)[date]
    return mapOf(
        "today" to date.toString(),
        "attendance" to rec?.takeIf { it.checkInAt != null }?.let { attendanceJson(u, it) },
        "branch" to (branch(u.branchId) as? JsonObject)?.let { branchGeo(it) },
        "shift" to shift?.let { mapOf("startTime" to it.first.atZone(zone).toLocalTime().toString(), "endTime" to it.second.atZone(zone).toLocalTime().toString()) },
    )
}

fun StandInPortal.attendanceJson(u: StandInPortal.User, rec: AttendanceRecord): Map<String, Any?> {
    val shift = shiftOn(u.id, rec.date)
    val early = if (rec.checkOutAt != null && shift != null) Duration.between(rec.checkOutAt, shift.second).toMinutes().toInt().coerceAtLeast(0) else 0
    return mapOf(
        "id" to "att-${u.id}-${rec.date}",
        "status" to if (rec.lateMinutes > 0) "LATE" else "PRESENT",
        "checkInAt" to rec.checkInAt?.toString(), "checkOutAt" to rec.checkOutAt?.toString(),
        "checkInLat" to rec.lat, "checkInLng" to rec.lng, "checkInBranchId" to u.branchId,
        "mockLocationDetected" to rec.mock,
        "latenessMinutes" to rec.lateMinutes, "earlyLeaveMinutes" to early,
        "shiftStartAt" to shift?.first?.toString(), "shiftEndAt" to shift?.second?.toString(),
    )
}
