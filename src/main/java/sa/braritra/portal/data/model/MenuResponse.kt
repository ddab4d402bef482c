/*
 * Carries the whole menu as two serializable lists, categories and items.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MenuResponse(
    val categories: List<MenuCategory>,
    val items: List<MenuItem>,
)
