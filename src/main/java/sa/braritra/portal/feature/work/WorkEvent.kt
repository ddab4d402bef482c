package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

// ── DTOs ──────────────────────────────────────────────────────────────────────

@Serializable
data class WorkEvent(
    val id: String, val kind: String, val userName: String,
    val note: String? = null,
    val fromValue: String? = null, val toValue: String? = null,
    val createdAt: String,
)
