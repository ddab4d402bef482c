/*
 * Serializable user reference; decoding needs both id and name present.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaUserRef(
    val id: String,
    val name: String
)
