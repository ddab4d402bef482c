/*
 * Immutable data holder of four strings that kotlinx.serialization can encode and decode.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkStatusInput(
    val operationKey: String,
    val expectedVersion: String,
    val status: String,
    val text: String,
)
