package sa.braritra.portal.feature.checklist

import java.io.File

import sa.braritra.portal.data.model.PendingChecklistResponse

/**
 * View state of the checklist screen: the loaded checklist, entered values, a picked
 * photo per field and the submitting/error flags.
 */
data class ChecklistState(
    val loading: Boolean = false,
    val loadError: String? = null,
    val data: PendingChecklistResponse? = null,
    /** Entered values keyed by field key. */
    val values: Map<String, Any?> = emptyMap(),
    /** Picked photo files keyed by field key. */
    val photos: Map<String, File> = emptyMap(),
    val submitting: Boolean = false,
    val submitError: String? = null,
    val submitted: Boolean = false,
)
