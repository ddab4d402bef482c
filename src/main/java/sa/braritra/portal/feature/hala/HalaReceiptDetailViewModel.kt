/*
 * Loads a single receipt by id and exposes its loading flag, error and data as one StateFlow
 * snapshot that is replaced on completion.
 */
package sa.braritra.portal.feature.hala

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import sa.braritra.portal.data.model.HalaReceiptDetail
import sa.braritra.portal.data.repository.HalaRepository

internal class HalaReceiptDetailViewModel(private val repo: HalaRepository) : ViewModel() {

    private val _state = MutableStateFlow(DetailState())
    val state: StateFlow<DetailState> = _state.asStateFlow()

    fun load(id: String) {
        // Ignores calls while a request is in flight, so only one load runs at a time; once it
        // finishes, load can be called again.
        if (_state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            repo.loadReceipt(id)
                .onSuccess { _state.value = DetailState(false, null, it) }
                .onFailure { _state.value = DetailState(false, it.message, null) }
        }
    }
}
