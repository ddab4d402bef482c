package sa.braritra.portal.feature.reference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Read-only screen: it takes no view model or navigation state, only the mix loading, error and
 * data.
 */
internal class MixDetailContent(
    private val stateDelegate: State<ReferenceState>,
) {
    @Composable
    operator fun invoke() {
        MixDetailView(
            loading = stateDelegate.value.mixLoading,
            error = stateDelegate.value.mixError,
            mix = stateDelegate.value.mix,
        )
    }
}
