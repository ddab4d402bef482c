/*
 * Reads the pending incident and sends incident reports through MobileApi, wrapping each outcome
 * in a Result. Any non-success HTTP response becomes an IllegalStateException whose message is the
 * server's "error" value or "http_error". A submission optionally compresses a photo into cacheDir
 * before sending it with the text fields as multipart form data.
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
import sa.braritra.portal.data.model.PendingIncidentResponse

class IncidentsRepository(
    private val api: MobileApi,
    private val cacheDir: File,
) {

    suspend fun loadPending(): Result<PendingIncidentResponse> = runCatching {
        val response = api.pendingIncident()
        if (!response.isSuccessful) throw IllegalStateException(parseError(response.errorBody()?.string()))
        // A successful response with no body is still a failure, reported as "empty_body".
        response.body() ?: throw IllegalStateException("empty_body")
    }

    suspend fun submit(
        incidentId: String,
        categoryId: String,
        reason: String,
        lat: Double,
        lng: Double,
        accuracy: Float?,
        photo: File?,
    ): Result<Unit> = runCatching {
        // A missing or zero-byte photo is skipped, leaving photoPart null.
        val photoPart = photo?.takeIf { it.exists() && it.length() > 0 }?.let { raw ->
            val compressed = withContext(Dispatchers.IO) {
                // Compression touches files, so it runs on the IO dispatcher; the compressed
                // file's name becomes the part's filename.
                ImageCompressor.compress(raw, cacheDir)
            }
            MultipartBody.Part.createFormData(
                "evidencePhoto",
                compressed.name,
                compressed.asRequestBody("image/jpeg".toMediaTypeOrNull()),
            )
        }
        // Numbers go as plain-text strings, e.g. lat 24.7 becomes "24.7"; a null accuracy is sent
        // as an empty field.
        val response = api.submitIncident(
            incidentId,
            categoryId.toRequestBody(TEXT),
            reason.toRequestBody(TEXT),
            lat.toString().toRequestBody(TEXT),
            lng.toString().toRequestBody(TEXT),
            (accuracy?.toString() ?: "").toRequestBody(TEXT),
            photoPart,
        )
        if (!response.isSuccessful) {
            throw IllegalStateException(parseError(response.errorBody()?.string()))
        }
    }

    // Pulls the "error" value out of a JSON error body, falling back to a generic code.
    private fun parseError(body: String?): String {
        if (body.isNullOrBlank()) return "http_error"
        // For {"error":"expired","code":1} this yields "expired"; a body without that key falls
        // back to "http_error".
        val match = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)
        return match?.groupValues?.get(1) ?: "http_error"
    }

    companion object {
        private val TEXT = "text/plain".toMediaTypeOrNull()
    }
}
