/*
 * Enumerates the eight views of the reference feature, visible only within this module.
 */
package sa.braritra.portal.feature.reference

internal enum class ReferenceView { Sections, Menu, RecipeDetail, MixesList, MixDetail, Materials, Ops, OpsDetail }
