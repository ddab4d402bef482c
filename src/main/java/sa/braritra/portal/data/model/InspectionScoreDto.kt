/*
 * Serializable inspection score; an absent note decodes as null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionScoreDto(
    val key: String,
    val label: String,
    val score: Int,
    val note: String? = null,
)
