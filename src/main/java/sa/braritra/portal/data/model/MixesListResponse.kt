/*
 * Wraps a list of mix entries in one serializable object; the items field must be present.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MixesListResponse(
    val items: List<MixListItem>,
)
