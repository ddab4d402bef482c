package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Request body for opening cash. */
@Serializable
data class CashOpenRequest(
    val openingCash: Double,
    val branchId: String? = null,
)
