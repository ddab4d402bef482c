/*
 * Serializable outcome of a work action, tied to its operation key and entity.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkActionReceipt(
    val operationKey: String,
    val kind: String,
    val entityId: String,
    val committed: Boolean,
    val committedAt: String,
)
