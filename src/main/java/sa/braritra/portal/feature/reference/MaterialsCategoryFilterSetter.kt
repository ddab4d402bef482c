package sa.braritra.portal.feature.reference

/**
 * A null category clears the materials category filter.
 */
internal class MaterialsCategoryFilterSetter(private val vm: ReferenceViewModel) : (String?) -> Unit {
    override fun invoke(cat: String?) = vm.setMaterialsCategoryFilter(cat)
}
