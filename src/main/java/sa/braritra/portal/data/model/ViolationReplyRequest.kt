package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

// Body for a violation reply: `acknowledge` (plain read confirmation) and/or
// `reply`. Both optional on the wire.
@Serializable
data class ViolationReplyRequest(
    val acknowledge: Boolean? = null,
    val reply: String? = null,
)
