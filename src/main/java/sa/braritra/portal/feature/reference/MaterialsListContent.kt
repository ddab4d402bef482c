package sa.braritra.portal.feature.reference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class MaterialsListContent(
    private val vm: ReferenceViewModel,
    private val stateDelegate: State<ReferenceState>,
) {
    @Composable
    operator fun invoke() {
        val loading = stateDelegate.value.materialsLoading
        val error = stateDelegate.value.materialsError
        val items = stateDelegate.value.materials
        val search = stateDelegate.value.materialsSearch
        val category = stateDelegate.value.materialsCategoryFilter
        // Both setters are remembered against vm, so MaterialsList gets the same callback
        // instances across recompositions.
        val onSearchChange = remember(vm) { MaterialsSearchSetter(vm) }
        val onCategoryChange = remember(vm) { MaterialsCategoryFilterSetter(vm) }
        MaterialsList(
            loading = loading,
            error = error,
            items = items,
            search = search,
            category = category,
            onSearchChange = onSearchChange,
            onCategoryChange = onCategoryChange,
        )
    }
}
