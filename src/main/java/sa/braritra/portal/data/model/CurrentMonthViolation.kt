/*
 * Holds one violation of the current month, decoded by kotlinx.serialization.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires all of them.
 */
@Serializable
data class CurrentMonthViolation(
    val id: String,
    val date: String,
    val ruleRef: String,
    val title: String,
    val titleEn: String,
    val penalty: String,
    val amount: Double,
    val status: String,
    val counted: Boolean
)
