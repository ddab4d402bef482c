/*
 * Serializable model with one required field; decoding fails when topUpId is missing.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateTopUpResponse(
    val topUpId: String
)
