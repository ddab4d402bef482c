/*
 * Serializable response carrying only a single string id.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaReceiptCreateResponse(val id: String)
