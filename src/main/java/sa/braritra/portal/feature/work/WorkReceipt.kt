/*
 * Holds one work receipt as a kotlinx-serializable record that pairs its expected lines with an
 * optional received part.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit sourceRef, canConfirm and received, which fall back to their defaults;
 * every other field must be present.
 */
@Serializable
data class WorkReceipt(
    val id: String,
    val title: String,
    val status: String,
    val sourceKind: String,
    val sourceRef: String? = null,
    val version: Int,
    val expected: List<WorkLine>,
    val serverTime: String,
    val readOnly: Boolean,
    val canConfirm: Boolean = false,
    val received: WorkReceived? = null,
)
