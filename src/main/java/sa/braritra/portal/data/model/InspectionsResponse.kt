/*
 * Serializable response holding month entries and items; absent fields decode as empty lists.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionsResponse(
    val month: List<InspectionMonthDto> = emptyList(),
    val items: List<InspectionListItemDto> = emptyList(),
)
