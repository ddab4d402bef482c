/*
 * Carries one inspection's details, scores, photos and notes as an immutable value decoded through
 * kotlinx.serialization.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required when decoding; the others take null, empty lists or false
 * when absent.
 */
@Serializable
data class InspectionDetailDto(
    val id: String,
    val branchName: String,
    val inspectorName: String,
    val visitedAt: String,
    val average: Double,
    val note: String? = null,
    val photoUrls: List<String> = emptyList(),
    val scores: List<InspectionScoreDto> = emptyList(),
    val canConvert: Boolean = false,
    val notes: List<InspectionNoteDto> = emptyList()
)
