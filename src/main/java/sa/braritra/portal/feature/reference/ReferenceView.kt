package sa.braritra.portal.feature.reference

/**
 * Screens of the reference feature, with detail screens listed after their lists.
 */
private enum class ReferenceView { Sections, Menu, RecipeDetail, MixesList, MixDetail, Materials, Ops, OpsDetail }
