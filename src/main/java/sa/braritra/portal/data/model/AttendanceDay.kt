package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * سجل حضور يوم واحد.
 */
@Serializable
data class AttendanceDay(
    val id: String,
    val date: String,
    val status: String,
    val hoursWorked: Double? = null,
    val checkInAt: String? = null,
    val checkOutAt: String? = null,
    val latenessMinutes: Int? = null,
    val earlyLeaveMinutes: Int? = null,
    val mockLocationDetected: Boolean = false,
    val note: String? = null
)
