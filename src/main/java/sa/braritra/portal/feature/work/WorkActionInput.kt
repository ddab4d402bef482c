/*
 * Serializable record of an operation key, an expected version and evidence, all kept as strings.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkActionInput(
    val operationKey: String,
    val expectedVersion: String,
    val evidence: String,
)
