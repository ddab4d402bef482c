package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Request body with a mandatory note. */
@Serializable
data class AlertActionRequest(
    val noteText: String,
)
