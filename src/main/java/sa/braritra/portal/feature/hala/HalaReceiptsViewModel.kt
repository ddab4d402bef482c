/*
 * Fetches receipts from the repository in the view model's scope and publishes each stage as a new
 * ReceiptsState through state.
 */
package sa.braritra.portal.feature.hala

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.repository.HalaRepository

internal class HalaReceiptsViewModel(
    private val repo: HalaRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ReceiptsState())
    val state: StateFlow<ReceiptsState> = _state.asStateFlow()

    fun load() {
        // Calls made before the pending fetch finishes return here untouched.
        if (_state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val result = repo.loadReceipts()
            // Built afresh: failure gives null rows and the exception message as error, success
            // the reverse.
            _state.value = ReceiptsState(
                loading = false,
                error = result.exceptionOrNull()?.message,
                rows = result.getOrNull(),
            )
        }
    }
}
