/*
 * Reply to creating an inspection, decoded to the new record's id.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InspectionCreateResponse(
    val id: String,
)
