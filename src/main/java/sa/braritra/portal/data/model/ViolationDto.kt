package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** A violation record. */
@Serializable
data class ViolationDto(
    val id: String,
    val date: String,
    val ruleRef: String,
    val title: String,
    val titleEn: String? = null,
    val minutes: Int? = null,
    val days: Int? = null,
    val occurrence: String,
    val occurrenceEn: String? = null,
    val penalty: String,
    val penaltyEn: String? = null,
    val amount: Double = 0.0,
    val status: String,
    val notifiedAt: String? = null,
    val acknowledgedAt: String? = null,
    val reply: String? = null,
    val repliedAt: String? = null,
    val excuseCategory: String? = null,
    val excuseDeadline: String? = null,
    val canExcuse: Boolean = false,
    val canReply: Boolean = false,
    val isMissedCheckout: Boolean = false,
)
