package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Item reference with an Arabic label and an optional English label. */
@Serializable
data class AlertItemBrief(
    val id: String,
    val labelAr: String,
    val labelEn: String? = null,
)
