/*
 * Loads the user's purchase list from the repository into one StateFlow for the screen. load
 * ignores calls while a request is running, marks loading, and then replaces the state with either
 * the rows or the error message taken from the returned Result.
 */
package sa.braritra.portal.feature.purchases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.model.PurchaseListItemDto
import sa.braritra.portal.data.repository.PurchaseRepository

/**
 * UI state for the "My purchases" list screen.
 */
internal data class MyPurchasesState(
    val loading: Boolean = false,
    val error: String? = null,
    val rows: List<PurchaseListItemDto>? = null,
)

/**
 * "My purchases" list screen. [load] fetches the user's purchases from
 * [PurchaseRepository] and exposes the result via [state].
 */
internal class MyPurchasesViewModel(private val repo: PurchaseRepository) : ViewModel() {
    private val _state = MutableStateFlow(MyPurchasesState())
    val state: StateFlow<MyPurchasesState> = _state.asStateFlow()

    fun load() {
        // A second call made during a load returns here, so overlapping calls never start another
        // request.
        if (_state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val result = repo.myPurchases()
            // On failure the previous rows are dropped, and an exception without a message leaves
            // both rows and error null.
            _state.value = MyPurchasesState(
                loading = false,
                rows = result.getOrNull(),
                error = result.exceptionOrNull()?.message,
            )
        }
    }
}
