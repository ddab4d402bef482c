/*
 * Serializable note paired with an `at` string; the note text may be null, but `at` must be
 * present.
 */
package sa.braritra.portal.feature.work

import kotlinx.serialization.Serializable

@Serializable
data class WaterNote(
    val note: String?,
    val at: String,
)
