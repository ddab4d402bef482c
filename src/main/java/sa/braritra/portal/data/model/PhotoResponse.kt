/*
 * Serializable payload whose optional photoUrl becomes null when the field is missing from input.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotoResponse(
    val photoUrl: String? = null,
)
