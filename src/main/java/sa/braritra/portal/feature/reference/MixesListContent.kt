package sa.braritra.portal.feature.reference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import sa.braritra.portal.data.model.MixListItem

internal class MixesListContent(
    private val vm: ReferenceViewModel,
    private val stateDelegate: State<ReferenceState>,
    private val viewDelegate: MutableState<ReferenceView>,
) {
    @Composable
    operator fun invoke() {
        // State is read inside the composable, so any change to ReferenceState recomposes this
        // list.
        val loading = stateDelegate.value.mixesLoading
        val error = stateDelegate.value.mixesError
        val items = stateDelegate.value.mixes
        val search = stateDelegate.value.mixesSearch
        // Remembered per vm so the search callback stays stable while the user types.
        val onSearchChange = remember(vm) { MixesSearchSetter(vm) }
        // Only the item id is passed to loadMix; the rest of the list item is not used here.
        val onOpenMix = remember(vm) {
            { item: MixListItem ->
                vm.loadMix(item.id)
                // Navigation to MixDetail happens right after the load call and does not wait for
                // it to finish.
                viewDelegate.value = ReferenceView.MixDetail
            }
        }
        MixesList(
            loading = loading,
            error = error,
            items = items,
            search = search,
            onSearchChange = onSearchChange,
            onOpenMix = onOpenMix,
        )
    }
}
