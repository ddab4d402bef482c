/*
 * Carries one water reading item with its bounds, original and latest values, state, optional
 * alert id, recheck flag, history and notes.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

/**
 * Only notes has a default, so input lacking it decodes to an empty list, while every other
 * property must be present.
 */
@Serializable
data class WaterReading(
    val itemId: String,
    val use: String,
    val unit: String,
    val min: Double?,
    val max: Double?,
    val originalValue: Double?,
    val latestValue: Double?,
    val state: String,
    val alertId: String?,
    val canRecheck: Boolean,
    val history: List<WaterHistory>,
    val notes: List<WaterNote> = emptyList(),
)
