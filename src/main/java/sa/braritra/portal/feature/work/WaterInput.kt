package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

/**
 * Serialized input for a water operation identified by [operationKey], with its [values] keyed by string.
 */
@Serializable
data class WaterInput(
    val operationKey: String,
    val values: Map<String, String>,
)
