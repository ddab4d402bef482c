/*
 * Serializable line entry that pairs a key and unit with a quantity held as text.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkLineInput(
    val key: String,
    val unit: String,
    val quantity: String,
)
