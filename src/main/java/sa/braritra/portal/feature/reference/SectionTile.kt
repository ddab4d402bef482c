/*
 * Holds one reference tile's emoji, title resource and target view, with disabled defaulting to
 * false.
 */
package sa.braritra.portal.feature.reference

internal data class SectionTile(
    val emoji: String,
    val titleRes: Int,
    val target: ReferenceView,
    val disabled: Boolean = false,
)
