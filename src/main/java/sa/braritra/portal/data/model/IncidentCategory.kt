package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** One incident category; the reason hints are optional. */
@Serializable
data class IncidentCategory(
    val id: String,
    val labelAr: String,
    val labelEn: String,
    val reasonHintAr: String? = null,
    val reasonHintEn: String? = null,
)
