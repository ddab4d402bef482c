/*
 * Keeps the screen state for filling in and sending a pending incident report in one
 * MutableStateFlow, shown to observers as a read-only flow. load fetches the pending incident and
 * its categories, captureLocation asks the location provider for a position, the setters record
 * category, reason and photo, and submit checks these fields and sends them. Each async action
 * sets its busy flag first and returns early while that flag is set, so repeated calls do nothing
 * until the coroutine clears it.
 */
package sa.braritra.portal.feature.incident

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sa.braritra.portal.core.location.LocationProvider
import sa.braritra.portal.core.location.LocationResult
import sa.braritra.portal.data.model.PendingIncidentResponse
import sa.braritra.portal.data.repository.IncidentsRepository

class IncidentViewModel(
    private val repo: IncidentsRepository,
    private val locationProvider: LocationProvider,
) : ViewModel() {

    private val _state = MutableStateFlow(IncidentState())
    val state = _state.asStateFlow()

    fun load() {
        if (_state.value.loading) return
        // The old load error is cleared before the request, so a retry does not keep showing the
        // earlier failure.
        _state.value = _state.value.copy(loading = true, loadError = null)
        viewModelScope.launch {
            repo.loadPending()
                .onSuccess { d ->
                    val prev = _state.value
                    // Keep the user's edits while the same incident is still pending.
                    val incidentChanged = d.incident?.id != prev.data?.incident?.id
                    // For example, if the stored incident and the new one share an id, a
                    // user-picked category stays; a null category or a blank reason falls back to
                    // the server's values. Clearing submitted and submitError starts a fresh form.
                    _state.value = prev.copy(
                        data = d,
                        loading = false,
                        loadError = null,
                        categoryId = if (incidentChanged) d.incident?.categoryId
                                     else prev.categoryId ?: d.incident?.categoryId,
                        reason = if (incidentChanged) d.incident?.reason.orEmpty()
                                 else prev.reason.ifBlank { d.incident?.reason.orEmpty() },
                        submitError = null,
                        submitted = false,
                    )
                }
                .onFailure {
                    // If the exception has no message, the key load_failed is used; data from an
                    // earlier successful load stays in place.
                    _state.value = _state.value.copy(
                        loading = false,
                        loadError = it.message ?: "load_failed",
                    )
                }
        }
    }

    fun setCategory(id: String) { _state.value = _state.value.copy(categoryId = id) }
    fun setReason(text: String) { _state.value = _state.value.copy(reason = text) }

    fun captureLocation() {
        if (_state.value.capturingLocation) return
        _state.value = _state.value.copy(capturingLocation = true, locationError = null)
        viewModelScope.launch {
            when (val r = locationProvider.currentLocation()) {
                is LocationResult.Available -> {
                    // A null accuracy stays null. On the two failure branches below, lat and lng
                    // are left as they were, so an earlier position is kept.
                    _state.value = _state.value.copy(
                        capturingLocation = false,
                        locationError = null,
                        lat = r.lat, lng = r.lng,
                        accuracy = r.accuracy?.toFloat(),
                    )
                }
                LocationResult.PermissionDenied -> {
                    _state.value = _state.value.copy(
                        capturingLocation = false,
                        locationError = "permission_denied",
                    )
                }
                LocationResult.Unavailable -> {
                    _state.value = _state.value.copy(
                        capturingLocation = false,
                        locationError = "location_unavailable",
                    )
                }
            }
        }
    }

    fun setPhoto(file: File?, uri: Uri?) {
        _state.value = _state.value.copy(photoFile = file, photoUri = uri)
    }

    fun submit() {
        val s = _state.value
        if (s.submitting) return
        // If no incident is loaded, submit returns without setting any error.
        val incident = s.data?.incident ?: return
        val catId = s.categoryId
        val txt = s.reason.trim()
        val lat = s.lat
        val lng = s.lng
        // The reason is checked after trimming, so "  " fails. Accuracy and photo are optional.
        if (catId.isNullOrBlank() || txt.isBlank() || lat == null || lng == null) {
            _state.value = s.copy(submitError = "validation_failed")
            return
        }
        _state.value = s.copy(submitting = true, submitError = null)
        viewModelScope.launch {
            // This sends the snapshot s taken before launch, so edits made while submitting are
            // not part of this request.
            val result = repo.submit(
                incident.id, catId, txt, lat, lng,
                accuracy = s.accuracy,
                photo = s.photoFile,
            )
            // A success clears submitError to null; a failure with no message also leaves
            // submitError null, with submitted false.
            _state.value = _state.value.copy(
                submitting = false,
                submitted = result.isSuccess,
                submitError = result.exceptionOrNull()?.message,
            )
        }
    }

    companion object {
        /**
         * Returns the first category whose id equals id, or null when data, its categories or a
         * match is missing.
         */
        fun categoryFor(data: PendingIncidentResponse?, id: String?) =
            data?.categories?.firstOrNull { it.id == id }
    }
}
