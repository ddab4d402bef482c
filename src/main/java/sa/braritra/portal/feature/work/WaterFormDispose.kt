package sa.braritra.portal.feature.work

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Draft and key are both stored under "water:$scope", so the two calls must keep the same key.
 */
class WaterFormDispose(
    private val cache: WorkActor?,
    private val scope: String,
    private val noteState: MutableState<String>,
    private val rawState: MutableState<String>,
    private val keyState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        cache?.saveActionDraft(
            "water:$scope",
            WorkActionDraft(
                evidence = noteState.value,
                quantities = rawState.value,
            ),
        )
        // An empty key is passed as null, never as an empty string.
        cache?.rememberAction("water:$scope", keyState.value.takeIf { it.isNotEmpty() })
    }
}
