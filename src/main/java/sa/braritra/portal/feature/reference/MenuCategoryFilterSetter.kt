package sa.braritra.portal.feature.reference

/**
 * Passing null to the view model is how the menu category filter gets cleared.
 */
internal class MenuCategoryFilterSetter(private val vm: ReferenceViewModel) : (String?) -> Unit {
    override fun invoke(cat: String?) = vm.setMenuCategoryFilter(cat)
}
