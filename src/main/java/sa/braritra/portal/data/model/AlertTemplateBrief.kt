package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Compact alert-template shape: an id plus the Arabic name and an
 * optional English name.
 */
@Serializable
data class AlertTemplateBrief(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
)
