package sa.braritra.portal.feature.reference

/**
 * Callback object for the menu search field; forwards each query string to the view model
 * unchanged.
 */
internal class MenuSearchSetter(private val vm: ReferenceViewModel) : (String) -> Unit {
    override fun invoke(q: String) = vm.setMenuSearch(q)
}
