/*
 * Serializable device record; id and status are required, while isNew and lockedTo default to null
 * when absent.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: String,
    val status: String,
    val isNew: Boolean? = null,
    val lockedTo: String? = null
)
