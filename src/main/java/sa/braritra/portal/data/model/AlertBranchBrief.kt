package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Branch reference with an Arabic name and an optional English name. */
@Serializable
data class AlertBranchBrief(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
)
