package sa.braritra.portal.feature.reference

/**
 * Forwards the materials search query to the view model as typed.
 */
internal class MaterialsSearchSetter(private val vm: ReferenceViewModel) : (String) -> Unit {
    override fun invoke(q: String) = vm.setMaterialsSearch(q)
}
