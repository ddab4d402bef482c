package sa.braritra.portal.feature.reference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class RecipeDetailContent(
    private val vm: ReferenceViewModel,
    private val stateDelegate: State<ReferenceState>,
    private val viewDelegate: MutableState<ReferenceView>,
) {
    @Composable
    operator fun invoke() {
        val loading = stateDelegate.value.recipeLoading
        val error = stateDelegate.value.recipeError
        val recipe = stateDelegate.value.recipe
        // Keyed on vm only, so the lambda keeps its identity across recompositions and
        // RecipeDetailView is not handed a new callback each time.
        val onOpenMix = remember(vm) {
            { mixId: String ->
                vm.loadMix(mixId)
                // The load starts before the view switches, so MixDetail reads whatever mix state
                // the load has set so far.
                viewDelegate.value = ReferenceView.MixDetail
            }
        }
        RecipeDetailView(loading = loading, error = error, recipe = recipe, onOpenMix = onOpenMix)
    }
}
