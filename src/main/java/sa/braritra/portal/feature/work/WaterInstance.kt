/*
 * Record of one triggered instance for a branch, with its flags and readings.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

/**
 * Input may omit titleEn, which then defaults to null; every other property is required.
 */
@Serializable
data class WaterInstance(
    val id: String,
    val title: String,
    val titleEn: String? = null,
    val branchId: String,
    val triggerLabel: String,
    val triggeredAt: String,
    val status: String,
    val mandatory: Boolean,
    val blocking: Boolean,
    val canSubmit: Boolean,
    val readings: List<WaterReading>,
)
