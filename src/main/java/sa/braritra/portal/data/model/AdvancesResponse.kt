/*
 * Wraps the list of AdvanceItem entries as one kotlinx.serialization payload.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdvancesResponse(
    val advances: List<AdvanceItem>,
)
