package sa.braritra.portal.feature.cash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.repository.CashRepository

class CashViewModel(private val repo: CashRepository) : ViewModel() {
    private val _state = MutableStateFlow(CashState())
    val state: StateFlow<CashState> = _state.asStateFlow()
    private var loadJob: Job? = null

    fun load() {
        // A load already in flight is cancelled, so the reloads chained after open, add, delete
        // and acknowledge never run twice at once and always read the data after the change.
        loadJob?.cancel()
        _state.value = _state.value.copy(loading = true, error = null)
        loadJob = viewModelScope.launch {
            val r = repo.loadCurrent()
            ensureActive()
            // On failure the previously loaded data is kept
            _state.value = _state.value.copy(
                loading = false,
                data = r.getOrNull() ?: _state.value.data,
                error = if (r.isFailure) r.exceptionOrNull()?.message else null
            )
        }
    }

    fun openShift(openingCash: Double, branchId: String?) {
        if (_state.value.opening) return
        _state.value = _state.value.copy(opening = true, openError = null)
        viewModelScope.launch {
            val r = repo.openShift(openingCash, branchId)
            _state.value = _state.value.copy(
                opening = false,
                openError = if (r.isFailure) r.exceptionOrNull()?.message else null
            )
            // Reload only after a successful open, so the screen reads the new shift from the
            // repository; a failed open leaves the loaded data untouched.
            if (r.isSuccess) load()
        }
    }

    fun addExpense(
        shiftId: String,
        category: String,
        amount: Double,
        description: String?,
        paidFromCash: Boolean,
        receipt: File
    ) {
        if (_state.value.addingExpense) return
        // addExpenseOk is reset here and stays true after success until clearAddExpenseFlag
        // is called, so the screen can react to it once.
        _state.value = _state.value.copy(addingExpense = true, addExpenseError = null, addExpenseOk = false)
        viewModelScope.launch {
            val r = repo.addExpense(shiftId, category, amount, description, paidFromCash, receipt)
            _state.value = _state.value.copy(
                addingExpense = false,
                addExpenseError = if (r.isFailure) r.exceptionOrNull()?.message else null,
                addExpenseOk = r.isSuccess
            )
            if (r.isSuccess) load()
        }
    }

    fun clearAddExpenseFlag() {
        _state.value = _state.value.copy(addExpenseError = null, addExpenseOk = false)
    }

    fun deleteExpense(id: String) {
        // Only one expense can be deleted at a time: while deletingExpenseId is set, every other
        // delete request is dropped, not queued.
        if (_state.value.deletingExpenseId != null) return
        _state.value = _state.value.copy(deletingExpenseId = id, deleteExpenseError = null)
        viewModelScope.launch {
            val r = repo.removeExpense(id)
            _state.value = _state.value.copy(
                deletingExpenseId = null,
                deleteExpenseError = if (r.isFailure) r.exceptionOrNull()?.message else null
            )
            if (r.isSuccess) load()
        }
    }

    fun closeShift(
        shiftId: String,
        actualCash: Double,
        notes: String?,
        revenuesJson: String,
        discountsJson: String,
        closingReport: File
    ) {
        if (_state.value.closing) return
        _state.value = _state.value.copy(closing = true, closeError = null, closedDifference = null)
        viewModelScope.launch {
            val r = repo.closeShift(shiftId, actualCash, notes, revenuesJson, discountsJson, closingReport)
            // Only a successful close sets closedDifference; on failure it stays null because the
            // result holds no value, and closeError carries the message instead.
            _state.value = _state.value.copy(
                closing = false,
                closeError = if (r.isFailure) r.exceptionOrNull()?.message else null,
                closedDifference = r.getOrNull()?.difference
            )
        }
    }

    /**
     * Clears the close outcome and then reloads so the state shows whatever current shift the
     * repository reports after closing.
     */
    fun acknowledgeClose() {
        _state.value = _state.value.copy(closeError = null, closedDifference = null)
        load()
    }
}
