/*
 * Describes one inspection summary row: branch, inspector, visit time, three integer scores and an
 * average.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Because noteCount has a default, input that omits that key still decodes, with zero notes.
 */
@Serializable
data class InspectionListItemDto(
    val id: String,
    val branchName: String,
    val inspectorName: String,
    val visitedAt: String,
    val cleanlinessScore: Int,
    val qualityScore: Int,
    val operationsScore: Int,
    val average: Double,
    val noteCount: Int = 0,
)
