/*
 * Holds three strings (an operation key, a value and a note) and is serializable with
 * kotlinx.serialization.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WaterRecheckInput(
    val operationKey: String,
    val value: String,
    val note: String,
)
