package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/** A note category: [key] goes on the wire (NoteWire.category), [label] is shown. */
@Serializable
data class InspectionCategoryDto(
    val key: String,
    val label: String,
)
