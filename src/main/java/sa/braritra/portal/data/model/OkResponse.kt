package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Through the default, an empty JSON object decodes with ok set to true.
 */
@Serializable
data class OkResponse(val ok: Boolean = true)
