/*
 * Immutable state for an incident screen, covering the loading of a PendingIncidentResponse, the
 * form's inputs and the submission progress.
 */
package sa.braritra.portal.feature.incident

import android.net.Uri
import java.io.File
import sa.braritra.portal.data.model.PendingIncidentResponse

/**
 * All fields have defaults, so IncidentState() is the initial state, and the data-class copy
 * changes chosen fields while keeping the rest.
 */
data class IncidentState(
    val loading: Boolean = false,
    val loadError: String? = null,
    val data: PendingIncidentResponse? = null,
    // form
    val categoryId: String? = null,
    val reason: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val accuracy: Float? = null,
    val photoFile: File? = null,
    val photoUri: Uri? = null,
    val capturingLocation: Boolean = false,
    val locationError: String? = null,
    // submission
    val submitting: Boolean = false,
    val submitError: String? = null,
    val submitted: Boolean = false
)
