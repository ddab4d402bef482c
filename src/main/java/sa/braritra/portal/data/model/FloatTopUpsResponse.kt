/*
 * Wraps decoded top-ups; a missing topUps key yields an empty list, not an error.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FloatTopUpsResponse(
    val topUps: List<FloatTopUpDto> = emptyList(),
)
