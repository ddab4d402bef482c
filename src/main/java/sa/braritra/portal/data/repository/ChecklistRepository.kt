/*
 * Wraps the mobile API calls for checklists and their alerts, and turns each HTTP response into a
 * Result. A successful response with a body yields that body. A successful response with no body
 * fails with "empty_body". A failed response fails with the server's "error" string, or with
 * "http_error" if there is none. Submission builds the item values as hand-written JSON,
 * compresses photos into cacheDir on the IO dispatcher, and sends both parts in one multipart
 * call.
 */
package sa.braritra.portal.data.repository

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import sa.braritra.portal.core.image.ImageCompressor
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.AlertActionRequest
import sa.braritra.portal.data.model.AlertActionResponse
import sa.braritra.portal.data.model.ChecklistAlertDetail
import sa.braritra.portal.data.model.ChecklistAlertsResponse
import sa.braritra.portal.data.model.ChecklistInstanceDetail
import sa.braritra.portal.data.model.ChecklistReportsResponse
import sa.braritra.portal.data.model.PendingChecklistResponse

class ChecklistRepository(
    private val api: MobileApi,
    private val cacheDir: File,
) {

    /**
     * runCatching turns both thrown network exceptions and the error() calls below into a failed
     * Result, so callers read failures from the Result rather than catching.
     */
    suspend fun loadPending(): Result<PendingChecklistResponse> = runCatching {
        val res = api.pendingChecklist()
        if (res.isSuccessful) res.body() ?: error("empty_body")
        else error(parseError(res.errorBody()?.string()))
    }

    suspend fun loadRecent(): Result<ChecklistReportsResponse> = runCatching {
        val res = api.recentChecklists()
        if (res.isSuccessful) res.body() ?: error("empty_body")
        else error(parseError(res.errorBody()?.string()))
    }

    suspend fun remind(instanceId: String): Result<Unit> = runCatching {
        val res = api.remindChecklist(instanceId)
        // Only the status is checked and any body is ignored, so a successful reply gives Unit
        // even when it is empty.
        if (!res.isSuccessful) error(parseError(res.errorBody()?.string()))
    }

    suspend fun loadInstance(id: String): Result<ChecklistInstanceDetail> = runCatching {
        val res = api.getChecklist(id)
        if (res.isSuccessful) res.body() ?: error("empty_body")
        else error(parseError(res.errorBody()?.string()))
    }

    // ── Alerts ─────────────────────────────────────────────────────────────
    suspend fun listAlerts(status: String = "ALL"): Result<ChecklistAlertsResponse> = runCatching {
        // The status filter is passed through unchanged; with no argument the request asks for
        // "ALL".
        val res = api.listChecklistAlerts(status)
        if (res.isSuccessful) res.body() ?: error("empty_body")
        else error(parseError(res.errorBody()?.string()))
    }

    suspend fun loadAlert(id: String): Result<ChecklistAlertDetail> = runCatching {
        val res = api.getChecklistAlert(id)
        if (res.isSuccessful) res.body() ?: error("empty_body")
        else error(parseError(res.errorBody()?.string()))
    }

    /** Submits the note for an alert as a JSON body. */
    suspend fun submitAlertAction(
        id: String,
        noteText: String,
    ): Result<AlertActionResponse> = runCatching {
        val res = api.submitChecklistAlertAction(
            id,
            AlertActionRequest(noteText = noteText),
        )
        if (res.isSuccessful) res.body() ?: error("empty_body")
        else error(parseError(res.errorBody()?.string()))
    }

    suspend fun submit(
        instanceId: String,
        /** itemId → value (Boolean | String | Number) */
        valuesByItem: Map<String, Any?>,
        /** itemId → temporary photo file */
        photosByItem: Map<String, File>,
    ): Result<Unit> = runCatching {
        // 1. Build responses JSON ({ [itemId]: { value } })
        val json = buildString {
            append("{")
            // Null values are dropped before indexing, so commas follow the index among the kept
            // entries; {a=true, b=null, c="x"} becomes {"a":{"value":true},"c":{"value":"x"}}.
            valuesByItem.entries.filter { it.value != null }.forEachIndexed { i, (id, v) ->
                if (i > 0) append(",")
                append("\"").append(escape(id)).append("\":{\"value\":")
                // Any value that is not a Boolean, Number or String is written as JSON null.
                when (v) {
                    is Boolean -> append(if (v) "true" else "false")
                    is Number  -> append(v.toString())
                    is String  -> append("\"").append(escape(v)).append("\"")
                    else       -> append("null")
                }
                append("}")
            }
            append("}")
        }

        // 2. Compress every non-empty photo and stage as multipart parts.
        val parts = withContext(Dispatchers.IO) {
            // Missing or zero-length files are skipped silently instead of failing the submission.
            // Each remaining photo becomes a part named "photo:" plus its item id, sent as
            // image/jpeg.
            photosByItem.entries.mapNotNull { (itemId, file) ->
                if (!file.exists() || file.length() == 0L) return@mapNotNull null
                // Compression reads and writes files, which is why this block runs on
                // Dispatchers.IO.
                val compressed = ImageCompressor.compress(file, cacheDir)
                MultipartBody.Part.createFormData(
                    "photo:$itemId",
                    compressed.name,
                    compressed.asRequestBody("image/jpeg".toMediaTypeOrNull()),
                )
            }
        }

        // The responses JSON travels as a text/plain part beside the photo parts.
        val responsesBody = json.toRequestBody(TEXT)
        val res = api.submitChecklist(
            id = instanceId,
            responsesJson = responsesBody,
            photos = parts,
        )
        if (!res.isSuccessful) error(parseError(res.errorBody()?.string()))
        Unit
    }

    /**
     * Backslash and double quote are escaped, the backslash first so the backslashes added for
     * quotes are not doubled again; control characters (line breaks, tabs) become \u00XX.
     */
    private fun escape(s: String) =
        s.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }

    /**
     * Takes the first "error" string field found anywhere in the body; {"error":"not_found"} gives
     * "not_found". An empty value, a missing field or a blank body gives "http_error".
     */
    private fun parseError(body: String?): String {
        if (body.isNullOrBlank()) return "http_error"
        val m = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)
        return m?.groupValues?.get(1) ?: "http_error"
    }

    companion object {
        private val TEXT = "text/plain".toMediaTypeOrNull()
    }
}
