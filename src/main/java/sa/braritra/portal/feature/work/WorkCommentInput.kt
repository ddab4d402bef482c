/*
 * Serializable payload passed to WorkActor.comment with key, version and text.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WorkCommentInput(
    val operationKey: String,
    val expectedVersion: String,
    val text: String,
)
