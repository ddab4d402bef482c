/*
 * Serializable reply that keeps readAt as unparsed text; decoding fails if it is missing.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadResponse(
    val readAt: String
)
