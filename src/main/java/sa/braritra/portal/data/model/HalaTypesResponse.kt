/*
 * Wraps a "types" array so one payload decodes every type entry.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaTypesResponse(
    val types: List<HalaTypeDto>
)
