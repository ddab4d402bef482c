/*
 * Holds one inspection note record for kotlinx.serialization, carrying a category alongside its
 * display label.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input, and decoding then fills them with null or false.
 */
@Serializable
data class InspectionNoteDto(
    val id: String,
    val employeeName: String,
    val category: String,
    val categoryLabel: String,
    val note: String? = null,
    val photoUrl: String? = null,
    val ruleLabel: String? = null,
    val converted: Boolean = false,
    val violationStatusLabel: String? = null,
)
