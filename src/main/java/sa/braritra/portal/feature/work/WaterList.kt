/*
 * Serializable list of water instances with a server time string; `limited` falls back to false
 * when the decoded input omits it.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WaterList(
    val enabled: Boolean,
    val serverTime: String,
    val instances: List<WaterInstance>,
    val limited: Boolean = false,
)
