/*
 * Serializable request body that carries a single locale string to set.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetLocaleRequest(
    val locale: String
)
