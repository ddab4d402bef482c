package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A single checklist field response. `value` is kept as a raw `JsonElement`
 * so it can hold any JSON shape; `photoUrl` is optional.
 */
@Serializable
data class ChecklistResponseValue(
    val value: JsonElement? = null,
    val photoUrl: String? = null,
)
