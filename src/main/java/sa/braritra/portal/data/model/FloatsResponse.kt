package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

// ─── Float Holder ───

@Serializable
data class FloatsResponse(
    val canManage: Boolean = false,
    val holders: List<FloatHolderDto> = emptyList(),
)
