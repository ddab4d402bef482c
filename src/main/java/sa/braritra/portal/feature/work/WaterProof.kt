/*
 * Records whether an instance's keyed operation was committed, and when.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all four keys present.
 */
@Serializable
data class WaterProof(
    val instanceId: String,
    val operationKey: String,
    val committed: Boolean,
    val committedAt: String,
)
