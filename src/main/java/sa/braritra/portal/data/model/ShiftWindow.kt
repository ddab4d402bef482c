/*
 * Serializable shift time window; either time string may be absent and then decodes as null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShiftWindow(
    val startTime: String? = null,
    val endTime: String? = null,
)
