/*
 * Pairs a success flag with the resulting ChecklistAlertStatus in one serializable payload.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlertActionResponse(
    val ok: Boolean,
    val status: ChecklistAlertStatus,
)
