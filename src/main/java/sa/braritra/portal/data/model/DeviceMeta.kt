/*
 * Serializable device details where only status is required; the other fields default to null when
 * absent.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceMeta(
    val status: String,
    val modelName: String? = null,
    val osVersion: String? = null,
    val lastSeenAt: String? = null,
)
