/*
 * Serializable wrapper whose items field holds the decoded procedure entries.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProceduresResponse(
    val items: List<ProcedureItem>,
)
