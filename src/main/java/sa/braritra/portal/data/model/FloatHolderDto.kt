/*
 * Holds one user's float totals and status flags as a kotlinx-serializable record.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the decoded input, while the six fields without defaults
 * are required.
 */
@Serializable
data class FloatHolderDto(
    val userId: String,
    val name: String,
    val role: String,
    val toppedUp: Double,
    val spent: Double,
    val balance: Double,
    val purchaseCount: Int = 0,
    val lowThreshold: Double? = null,
    val isLow: Boolean = false,
    val isNegative: Boolean = false,
    val lastTopUpAt: String? = null,
    val lastPurchaseAt: String? = null,
)
