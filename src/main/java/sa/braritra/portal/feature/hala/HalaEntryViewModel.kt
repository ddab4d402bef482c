/*
 * Holds the state of an editable entry form with one or more lines and sends it to HalaRepository.
 * Construction starts loading the selectable types. The line edit methods find a line by its key
 * and each replace the whole state, so the StateFlow emits a new snapshot. submit keeps only the
 * valid lines, compresses the optional photo off the main thread, then records either the returned
 * receipt id or an error in the state.
 */
package sa.braritra.portal.feature.hala

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import sa.braritra.portal.core.image.ImageCompressor
import sa.braritra.portal.data.model.HalaLineDto
import sa.braritra.portal.data.repository.HalaRepository

class HalaEntryViewModel(private val repo: HalaRepository) : ViewModel() {

    private val _state = MutableStateFlow(HalaEntryUiState())
    val state: StateFlow<HalaEntryUiState> = _state.asStateFlow()

    /**
     * Source of line keys for addLine; each use takes the current value and then increments it, so
     * lines added here get distinct keys, which patch and removeLine match on.
     */
    private var keySeq = 1

    init {
        loadTypes()
    }

    fun loadTypes() {
        // Clears any earlier loadError before a retry; a failure with a null message is stored as
        // "http_error".
        _state.value = _state.value.copy(loadingTypes = true, loadError = null)
        viewModelScope.launch {
            repo.loadTypes()
                .onSuccess { _state.value = _state.value.copy(loadingTypes = false, types = it) }
                .onFailure { _state.value = _state.value.copy(loadingTypes = false, loadError = it.message ?: "http_error") }
        }
    }

    fun addLine() {
        _state.value = _state.value.copy(lines = _state.value.lines + HalaLine(keySeq++))
    }

    fun removeLine(key: Int) {
        // Keeps at least one line: the call does nothing when a single line remains, and an
        // unknown key filters nothing out.
        if (_state.value.lines.size > 1) {
            _state.value = _state.value.copy(lines = _state.value.lines.filter { it.key != key })
        }
    }

    fun setType(key: Int, typeId: String) = patch(key) { it.copy(halaTypeId = typeId) }

    fun setQuantity(key: Int, qty: String) = patch(key) { it.copy(quantity = qty) }

    fun setNote(note: String) { _state.value = _state.value.copy(note = note) }

    fun clearError() { _state.value = _state.value.copy(error = null) }

    /**
     * Applies f only to lines with the matching key and leaves the others and their order
     * unchanged.
     */
    private fun patch(key: Int, f: (HalaLine) -> HalaLine) {
        _state.value = _state.value.copy(lines = _state.value.lines.map { if (it.key == key) f(it) else it })
    }

    /**
     * Returns an empty string when the type id is unknown or its unit is null.
     */
    fun unitFor(typeId: String): String =
        _state.value.types.find { it.id == typeId }?.unit.orEmpty()

    fun submit(mainPhoto: File?, cacheDir: File) {
        // Drops lines with a blank type, a quantity that isn't a number, or one that is zero or
        // below, e.g. "2.5" becomes 2.5 while "", "abc" and "0" are skipped.
        val items = _state.value.lines.mapNotNull { ln ->
            val q = ln.quantity.toDoubleOrNull()
            if (ln.halaTypeId.isNotBlank() && q != null && q > 0) HalaLineDto(ln.halaTypeId, q, null) else null
        }
        // No request is made if nothing valid remains; the UI gets "no_items" instead.
        if (items.isEmpty()) {
            _state.value = _state.value.copy(error = "no_items")
            return
        }
        _state.value = _state.value.copy(submitting = true, error = null)
        viewModelScope.launch {
            val file = mainPhoto?.let { pf ->
                withContext(Dispatchers.IO) { ImageCompressor.compress(pf, cacheDir) }
            }
            // The note is read here, after compression finishes, and trimmed; file is null when no
            // photo was given.
            repo.submit(items, _state.value.note.trim(), file)
                .onSuccess { rid ->
                    _state.value = _state.value.copy(submitting = false, doneReceiptId = rid)
                }
                .onFailure {
                    _state.value = _state.value.copy(submitting = false, error = it.message ?: "http_error")
                }
        }
    }
}
