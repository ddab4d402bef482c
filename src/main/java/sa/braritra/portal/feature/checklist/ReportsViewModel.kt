package sa.braritra.portal.feature.checklist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.repository.ChecklistRepository

/** The recent checklist instances of the reports screen, and the reminder for a pending one. */
internal class ReportsViewModel(private val repo: ChecklistRepository) : ViewModel() {

    private val _state = MutableStateFlow(ReportsState())
    val state: StateFlow<ReportsState> = _state.asStateFlow()

    fun load() {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            repo.loadRecent()
                .onSuccess { _state.value = ReportsState(data = it) }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.message) }
        }
    }

    /** Reminds the cashier of instance [id]; the row shows whether it was sent. */
    suspend fun remind(id: String): Result<Unit> = repo.remind(id)
}
