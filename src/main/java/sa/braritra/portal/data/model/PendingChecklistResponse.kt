/*
 * Decodes an optional checklist instance, which becomes null when the field is missing.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingChecklistResponse(
    val instance: ChecklistInstanceDto? = null,
)
