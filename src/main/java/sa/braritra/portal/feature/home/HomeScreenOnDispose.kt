package sa.braritra.portal.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class HomeScreenOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer when the effect leaves composition, so the lifecycle no longer holds
     * it.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
    }
}
