/*
 * Serializable payload that pairs a list of material categories with a flat list of material
 * items.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MaterialsResponse(
    val categories: List<MaterialCategory>,
    val items: List<MaterialItem>,
)
