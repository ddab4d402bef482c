package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Response to opening cash. */
@Serializable
data class CashOpenResponse(
    val id: String,
    val openedAt: String,
)
