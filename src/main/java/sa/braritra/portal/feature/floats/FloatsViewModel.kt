/*
 * Loads float holders from the repository into one observable state and passes top-up creation and
 * history lookups straight through to it. load() first marks the state as loading, then replaces
 * the whole state with the result, so a failure leaves holders null and canManage false.
 */
package sa.braritra.portal.feature.floats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import sa.braritra.portal.data.model.FloatTopUpDto
import sa.braritra.portal.data.repository.FloatRepository

internal class FloatsViewModel(
    private val repo: FloatRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(FloatsState())
    val state: StateFlow<FloatsState> = _state.asStateFlow()

    fun load() {
        // Ignores a new request while a load is still running, so overlapping requests are not
        // started.
        if (_state.value.loading) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            val r = repo.loadFloats()
            val d = r.getOrNull()
            // Built fresh rather than copied, so holders from an earlier load never survive a
            // failed reload.
            _state.value = FloatsState(
                loading = false,
                canManage = d?.canManage ?: false,
                holders = d?.holders,
                error = r.exceptionOrNull()?.message,
            )
        }
    }

    suspend fun topUp(userId: String, amount: String, date: String, reference: String, note: String): Result<String> =
        repo.createTopUp(userId, amount, date, reference, note)

    suspend fun history(userId: String): Result<List<FloatTopUpDto>> = repo.loadTopUps(userId)
}
