package sa.braritra.portal.data.model

import java.time.Duration
import java.time.Instant

/**
 * True when this state is a provisional absence that is still pending: the
 * state is flagged as provisional, its status is LATE and it has neither a
 * check-in nor a check-out.
 *
 * [serverNow] is the server's clock. [elapsedSinceRequestMs] is the time that
 * has passed since that clock was read. The window is still open only if
 * `serverNow` is at least one hour after the shift start, `serverNow` is before
 * `provisionalAbsenceExpiresAt`, that expiry is not after the shift end, and
 * less time has elapsed than was left until the expiry.
 *
 * A null or negative elapsed time, an instant that cannot be parsed, or a
 * window that is closed or malformed all yield false.
 */
fun AttendanceState.isProvisionalAbsence(serverNow: String, elapsedSinceRequestMs: Long?): Boolean {
    if (!provisionalAbsence
        || status != "LATE"
        || checkInAt != null
        || checkOutAt != null
    ) return false
    // Without a usable elapsed-time sample there is no countdown to show.
    val elapsedMs = elapsedSinceRequestMs ?: return false
    if (elapsedMs < 0) return false
    return try {
        val now = Instant.parse(serverNow)
        val last = Instant.parse(provisionalAbsenceExpiresAt)
        val start = Instant.parse(shiftStartAt)
        val end = Instant.parse(shiftEndAt)
        // The window opens one hour after shift start, so an 08:00 start opens it at 09:00.
        val graceStart = start.plusSeconds(3_600)
        // Also false once the local time since the server read uses up the time left, e.g. 90 000
        // ms left with 120 000 ms elapsed.
        now >= graceStart && now < last && last <= end &&
            elapsedMs < Duration.between(now, last).toMillis()
    } catch (_: Throwable) {
        false
    }
}
