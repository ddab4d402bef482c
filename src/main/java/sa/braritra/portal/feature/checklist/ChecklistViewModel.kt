/*
 * Keeps the pending-checklist screen's state in one StateFlow and changes it only through
 * repository calls and user edits. load fetches the pending checklist, setValue and setPhoto
 * collect answers and photos keyed by item id, and submit sends them for the loaded instance.
 * Every change replaces the whole state with a copy, so observers always see a complete snapshot.
 * After a successful submit, acknowledgeSubmit clears the success flag and loads again.
 */
package sa.braritra.portal.feature.checklist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.model.ChecklistInstanceDto
import sa.braritra.portal.data.model.PendingChecklistResponse
import sa.braritra.portal.data.repository.ChecklistRepository
import java.io.File

class ChecklistViewModel(private val repo: ChecklistRepository) : ViewModel() {

    private val _state = MutableStateFlow(ChecklistState())
    val state: StateFlow<ChecklistState> = _state.asStateFlow()

    fun load() {
        // A call made while a load is running is dropped, not queued.
        if (_state.value.loading) return
        _state.value = _state.value.copy(loading = true, loadError = null)
        viewModelScope.launch {
            val r = repo.loadPending()
            // The state is read again after the fetch returns, so answers entered during the load
            // survive when the instance id is unchanged. Two null ids also count as unchanged.
            val prev = _state.value
            _state.value =
                r.fold(
                    onSuccess = { data ->
                        // A different checklist instance discards the answers entered so far
                        val changed = data.instance?.id != prev.data?.instance?.id
                        prev.copy(
                            loading = false,
                            loadError = null,
                            data = data,
                            values = if (changed) emptyMap() else prev.values,
                            photos = if (changed) emptyMap() else prev.photos,
                            submitted = false
                        )
                    },
                    onFailure = {
                        prev.copy(loading = false, loadError = it.message ?: "load_failed")
                    }
                )
        }
    }

    fun setValue(itemId: String, v: Any?) {
        // An existing itemId is overwritten. A null v is stored as a null entry and does not
        // remove the key.
        _state.value = _state.value.copy(values = _state.value.values + (itemId to v), submitError = null)
    }

    fun setPhoto(itemId: String, file: File) {
        _state.value = _state.value.copy(photos = _state.value.photos + (itemId to file), submitError = null)
    }

    fun submit() {
        // Nothing is sent without a loaded instance, and only one submission runs at a time.
        val inst = _state.value.data?.instance ?: return
        if (_state.value.submitting) return
        _state.value = _state.value.copy(submitting = true, submitError = null)
        viewModelScope.launch {
            // Answers and photos are read once, as the request starts. Edits made while it runs
            // are not sent.
            repo.submit(inst.id, _state.value.values, _state.value.photos).fold(
                onSuccess = {
                    _state.value = _state.value.copy(submitting = false, submitted = true)
                },
                onFailure = {
                    val code = it.message ?: "submit_failed"
                    if (code in GONE) {
                        // Clearing data first makes the previous instance id null, so load treats
                        // any instance with an id as changed and discards the old answers.
                        _state.value = _state.value.copy(data = null, submitting = false, submitError = null)
                        load()
                    } else {
                        // setValue and setPhoto clear this error on the next edit.
                        _state.value = _state.value.copy(submitting = false, submitError = code)
                    }
                }
            )
        }
    }

    fun acknowledgeSubmit() {
        _state.value = _state.value.copy(submitted = false)
        load()
    }

    private companion object {
        // Error codes meaning the checklist can no longer be submitted, so it is reloaded
        val GONE = setOf("already_submitted", "not_your_checklist", "not_found")
    }
}
