package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Only the status of this reply is read. */
@Serializable
data class FcmTokenResponse(
    val ok: Boolean = true,
)
