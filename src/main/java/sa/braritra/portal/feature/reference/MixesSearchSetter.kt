package sa.braritra.portal.feature.reference

/**
 * Callback object for the mixes search field; the query goes straight to the view model.
 */
internal class MixesSearchSetter(private val vm: ReferenceViewModel) : (String) -> Unit {
    override fun invoke(q: String) = vm.setMixesSearch(q)
}
