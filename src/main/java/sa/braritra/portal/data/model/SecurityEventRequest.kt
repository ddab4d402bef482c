/*
 * Serializable payload for one security event: its kind, a section, and optional string metadata.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SecurityEventRequest(
    val kind: SecurityEventKind,
    val section: String,
    val metadata: Map<String, String>? = null
)
