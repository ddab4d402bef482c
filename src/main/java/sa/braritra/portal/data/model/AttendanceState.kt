package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Serializable data holder; the nullable fields default to null and mockLocationDetected and
 * provisionalAbsence default to false, so omitting them from input is allowed.
 */
@Serializable
data class AttendanceState(
    val id: String,
    val status: String,
    val checkInAt: String? = null,
    val checkOutAt: String? = null,
    val checkInLat: Double? = null,
    val checkInLng: Double? = null,
    val checkInBranchId: String? = null,
    val mockLocationDetected: Boolean = false,
    val latenessMinutes: Int? = null,
    val earlyLeaveMinutes: Int? = null,
    val shiftStartAt: String? = null,
    val shiftEndAt: String? = null,
    val provisionalAbsence: Boolean = false,
    val provisionalAbsenceExpiresAt: String? = null,
)
