/*
 * Holds the reference screens' UI state in one StateFlow and fills it from the repository: menu,
 * one recipe, one mix, the mix list, materials and procedures. Each load method sets its loading
 * flag, launches a coroutine in viewModelScope, and writes the Result back by copying the current
 * state, so fields changed by other calls meanwhile are kept. Search, filter and open-procedure
 * setters only change state and never call the repository.
 */
package sa.braritra.portal.feature.reference

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.data.repository.ReferenceRepository

class ReferenceViewModel(private val repo: ReferenceRepository) : ViewModel() {
    private val _state = MutableStateFlow(ReferenceState())
    val state: StateFlow<ReferenceState> = _state.asStateFlow()
    /**
     * Keeps the coroutine of the latest loadMix call so the next call can cancel it; no other load
     * keeps its job.
     */
    private var mixJob: Job? = null

    fun loadMenu(force: Boolean = false) {
        // A call made while loading is dropped, even with force set; without force, a menu already
        // loaded is kept and nothing is fetched.
        if (_state.value.menuLoading) return
        if (!force && _state.value.menu != null) return
        _state.value = _state.value.copy(menuLoading = true, menuError = null)
        viewModelScope.launch {
            val r = repo.loadMenu()
            // Success sets menuError to null, since exceptionOrNull is then null; failure keeps
            // the previous menu and only sets the error message.
            _state.value = _state.value.copy(
                menuLoading = false,
                menu = r.getOrNull() ?: _state.value.menu,
                menuError = r.exceptionOrNull()?.message,
            )
        }
    }

    fun setMenuSearch(query: String) {
        _state.value = _state.value.copy(menuSearch = query)
    }

    fun setMenuCategoryFilter(slug: String?) {
        _state.value = _state.value.copy(menuCategoryFilter = slug)
    }

    fun loadRecipe(id: String) {
        if (_state.value.recipeLoading) return
        // The old recipe is cleared before fetching so it isn't shown under the new id. A second
        // call during loading is ignored, so the first id wins, unlike loadMix.
        _state.value = _state.value.copy(recipeLoading = true, recipeError = null, recipe = null)
        viewModelScope.launch {
            val r = repo.loadRecipe(id)
            _state.value = _state.value.copy(
                recipeLoading = false,
                recipe = r.getOrNull(),
                recipeError = r.exceptionOrNull()?.message,
            )
        }
    }

    /**
     * recipeLoading is left as it is, so a load still running will set recipe again when it
     * finishes.
     */
    fun clearRecipe() {
        _state.value = _state.value.copy(recipe = null, recipeError = null)
    }

    fun loadMix(id: String) {
        // A mix still loading is cancelled, so the detail shows the mix opened last.
        mixJob?.cancel()
        _state.value = _state.value.copy(mixLoading = true, mixError = null, mix = null)
        mixJob = viewModelScope.launch {
            val r = repo.loadMix(id)
            // If a newer loadMix cancelled this job, this throws CancellationException, so a stale
            // result never overwrites the newer mix's loading state.
            ensureActive()
            _state.value = _state.value.copy(
                mixLoading = false,
                mix = r.getOrNull(),
                mixError = r.exceptionOrNull()?.message,
            )
        }
    }

    fun clearMix() {
        _state.value = _state.value.copy(mix = null, mixError = null)
    }

    fun loadMixes(force: Boolean = false) {
        if (_state.value.mixesLoading) return
        // Same guards as loadMenu: skipped while loading, and skipped when a list exists unless
        // forced.
        if (!force && _state.value.mixes != null) return
        _state.value = _state.value.copy(mixesLoading = true, mixesError = null)
        viewModelScope.launch {
            val r = repo.loadMixesList()
            _state.value = _state.value.copy(
                mixesLoading = false,
                mixes = r.getOrNull() ?: _state.value.mixes,
                mixesError = r.exceptionOrNull()?.message,
            )
        }
    }

    fun setMixesSearch(q: String) { _state.value = _state.value.copy(mixesSearch = q) }

    fun loadMaterials(force: Boolean = false) {
        if (_state.value.materialsLoading) return
        if (!force && _state.value.materials != null) return
        _state.value = _state.value.copy(materialsLoading = true, materialsError = null)
        viewModelScope.launch {
            val r = repo.loadMaterials()
            _state.value = _state.value.copy(
                materialsLoading = false,
                materials = r.getOrNull() ?: _state.value.materials,
                materialsError = r.exceptionOrNull()?.message,
            )
        }
    }

    fun setMaterialsSearch(q: String) { _state.value = _state.value.copy(materialsSearch = q) }
    fun setMaterialsCategoryFilter(slug: String?) { _state.value = _state.value.copy(materialsCategoryFilter = slug) }

    fun loadProcedures(force: Boolean = false) {
        if (_state.value.proceduresLoading) return
        if (!force && _state.value.procedures != null) return
        _state.value = _state.value.copy(proceduresLoading = true, proceduresError = null)
        viewModelScope.launch {
            val r = repo.loadProcedures()
            _state.value = _state.value.copy(
                proceduresLoading = false,
                procedures = r.getOrNull() ?: _state.value.procedures,
                proceduresError = r.exceptionOrNull()?.message,
            )
        }
    }

    /**
     * A null id means no procedure is open; only the id is stored, and nothing is loaded here.
     */
    fun openProcedure(id: String?) {
        _state.value = _state.value.copy(openProcedureId = id)
    }
}
