/*
 * Wraps the mobile API's inspection endpoints and turns each HTTP response into a Result. A
 * non-success status becomes a failure carrying the server's message, and a missing body becomes
 * "empty_body". The read calls pass the decoded body through. Create builds one multipart request
 * from scores, trimmed memos, compressed photos and a JSON note manifest, whose entry order links
 * each notePhoto part to its note.
 */
package sa.braritra.portal.data.repository

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import sa.braritra.portal.core.image.ImageCompressor
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.InspectionDetailDto
import sa.braritra.portal.data.model.InspectionFormDataResponse
import sa.braritra.portal.data.model.InspectionsResponse

/**
 * cacheDir only receives the compressed photo copies; apart from the API client the class keeps no
 * state between calls.
 */
class InspectionRepository(
    private val api: MobileApi,
    private val cacheDir: File,
) {
    suspend fun list(): Result<InspectionsResponse> = runCatching {
        val resp = api.inspections()
        // error() throws inside runCatching, so the parsed message reaches the caller as
        // Result.failure, not as an exception.
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body() ?: error("empty_body")
    }

    suspend fun formData(): Result<InspectionFormDataResponse> = runCatching {
        val resp = api.inspectionFormData()
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body() ?: error("empty_body")
    }

    suspend fun detail(id: String): Result<InspectionDetailDto> = runCatching {
        val resp = api.inspectionDetail(id)
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body() ?: error("empty_body")
    }

    suspend fun convertNote(noteId: String): Result<Unit> = runCatching {
        val resp = api.convertInspectionNote(noteId)
        // No body is read here, so any 2xx status counts as success.
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
    }

    /**
     * Submit a filled-in inspection report.
     *
     * Every score and every per-section memo is its own text part, the report photos go as
     * repeated `photo` parts, and the employee notes are sent as a JSON list in `notes`.
     */
    suspend fun create(
        branchId: String,
        cleanliness: Int,
        quality: Int,
        operations: Int,
        cleanlinessNote: String,
        qualityNote: String,
        operationsNote: String,
        note: String,
        photos: List<File>,
        notes: List<InspectionNoteInput>,
    ): Result<String> = runCatching {
        val parts = buildList<MultipartBody.Part> {
            add(text("branchId", branchId))
            add(text("cleanlinessScore", cleanliness.toString()))
            add(text("qualityScore", quality.toString()))
            add(text("operationsScore", operations.toString()))
            add(text("cleanlinessNote", cleanlinessNote.trim()))
            add(text("qualityNote", qualityNote.trim()))
            add(text("operationsNote", operationsNote.trim()))
            add(text("note", note.trim()))
            // Photos are compressed one after another, in list order, while the parts are built.
            photos.forEach { add(image("photo", it)) }
            // Structured manifest: employeeId, category and trimmed note per entry.
            add(text(
                "notes",
                JSON.encodeToString(ListSerializer(NoteWire.serializer()), notes.map {
                    NoteWire(it.employeeId, it.category, it.note.trim())
                }),
            ))
            // Per-note attachments, only for notes that have a photo. The part name carries
            // the note's index in the `notes` manifest above.
            notes.forEachIndexed { i, n ->
                n.photo?.let { add(image("notePhoto:$i", it)) }
            }
        }

        // The request is sent only after buildList has finished, so every photo and note photo has
        // already been compressed.
        val resp = api.createInspection(parts)
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        // A success with no body, or with a null id, still fails with "empty_body".
        resp.body()?.id ?: error("empty_body")
    }

    private fun text(name: String, value: String) =
        MultipartBody.Part.createFormData(name, value)

    private suspend fun image(name: String, raw: File): MultipartBody.Part {
        // Compression runs on the IO dispatcher so file work stays off the caller's thread. The
        // compressed file's name, not the raw file's, becomes the part filename.
        val compressed = withContext(Dispatchers.IO) { ImageCompressor.compress(raw, cacheDir) }
        val body = compressed.asRequestBody(JPEG)
        return MultipartBody.Part.createFormData(name, compressed.name, body)
    }

    private fun parseError(body: String?): String {
        if (body.isNullOrBlank()) return "http_error"
        // For example, {"message":"branch_closed"} yields branch_closed. "message" is tried before
        // "error". An empty string value does not match, so it falls through to "http_error".
        val match = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(body)
            ?: Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)
        return match?.groupValues?.get(1) ?: "http_error"
    }

    companion object {
        private val JPEG = "image/jpeg".toMediaTypeOrNull()
        /**
         * encodeDefaults keeps properties that hold their default values in the notes JSON instead
         * of dropping them.
         */
        private val JSON = Json { encodeDefaults = true }
    }
}
