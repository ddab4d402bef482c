package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Advance repaid in monthly installments starting at [startYear]/[startMonth].
 */
@Serializable
data class AdvanceItem(
    val id: String,
    val amount: Double,
    val installments: Int,
    val perInstallment: Double,
    val startYear: Int,
    val startMonth: Int,
    val reason: String? = null,
    val status: String,
    val approvedAt: String? = null,
    val approvedByName: String? = null,
    val cancelledAt: String? = null,
    val createdAt: String,
)
