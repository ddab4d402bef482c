/*
 * Serializable checklist template holding a required Arabic name, optional English name and
 * descriptions, and its items.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistTemplate(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
    val descriptionAr: String? = null,
    val descriptionEn: String? = null,
    val items: List<ChecklistItem>,
)
