/*
 * Serializable reply with a required updated count; decoding fails if it is missing.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkAllReadResponse(
    val updated: Int
)
