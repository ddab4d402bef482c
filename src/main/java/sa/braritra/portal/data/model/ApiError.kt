package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** Error body with a code, an optional message and an optional status. */
@Serializable
data class ApiError(
    val error: String,
    val status: String? = null,
    val message: String? = null
)
