package sa.braritra.portal.data.repository

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response
import sa.braritra.portal.core.image.ImageCompressor
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.ExcuseRequest
import sa.braritra.portal.data.model.LeaderboardResponse
import sa.braritra.portal.data.model.OkResponse
import sa.braritra.portal.data.model.PhotoResponse
import sa.braritra.portal.data.model.ShiftWeekResponse
import sa.braritra.portal.data.model.ViolationDto
import sa.braritra.portal.data.model.ViolationReplyRequest
import sa.braritra.portal.data.model.ViolationsResponse

/**
 * HR portal features on the v2 backend. Failed calls are turned into the
 * backend's stable `{"error":"…"}` code so the screens never see the
 * backend's human-readable `message`.
 */
class HrV2Repository(
    private val api: MobileApi,
    private val cacheDir: File,
) {
    /**
     * Unwraps a Retrofit [Response] into its body, or turns a non-2xx reply
     * into an [IllegalStateException] whose message is the backend's stable
     * `error` code (falling back to `http_<status>`).
     */
    private suspend fun <T> call(block: suspend () -> Response<T>): T {
        val resp = block()
        if (!resp.isSuccessful) {
            // The error body is read as text and searched with ERROR_CODE rather than parsed, so a
            // non-JSON or differently shaped body still yields the http_<status> fallback instead
            // of throwing.
            val code = resp.errorBody()?.string()
                ?.let { ERROR_CODE.find(it)?.groupValues?.get(1) }
            throw IllegalStateException(code ?: "http_${resp.code()}")
        }
        // A 2xx reply with no body (for example 204) is treated as a failure here, so endpoints
        // used through call must always return a body.
        return resp.body() ?: throw IllegalStateException("empty_body")
    }

    /** The caller's violations. */
    suspend fun violations(): Result<List<ViolationDto>> = runCatching {
        call { api.myViolations() }.violations
    }

    /** Submit an excuse for a violation; a blank reason is sent as null. */
    suspend fun submitExcuse(
        id: String,
        category: String,
        reason: String?,
        checkoutAtIso: String?,
    ): Result<Unit> = runCatching {
        call {
            api.submitExcuse(
                id,
                ExcuseRequest(category, reason?.ifBlank { null }, checkoutAtIso),
            )
        }
        // The response body is checked by call and then dropped; the caller only learns success or
        // the error code.
        Unit
    }

    /** Acknowledge a violation WITHOUT an excuse message. */
    suspend fun acknowledge(id: String): Result<Unit> = runCatching {
        call { api.replyViolation(id, ViolationReplyRequest(acknowledge = true)) }
        Unit
    }

    /** Post a free-text objection on a violation. */
    suspend fun object_(id: String, text: String): Result<Unit> = runCatching {
        call { api.replyViolation(id, ViolationReplyRequest(reply = text)) }
        Unit
    }

    /** The current week's shift rota. */
    suspend fun shiftWeek(): Result<ShiftWeekResponse> = runCatching {
        call { api.shiftWeek() }
    }

    /** The team leaderboard. */
    suspend fun leaderboard(): Result<LeaderboardResponse> = runCatching {
        call { api.leaderboard() }
    }

    /** URL of the caller's photo. */
    suspend fun myPhoto(): Result<String?> = runCatching {
        call { api.myPhoto() }.photoUrl
    }

    /**
     * Compresses the image with [ImageCompressor] and uploads it as a JPEG
     * `photo` part; returns the new photo URL.
     */
    suspend fun uploadPhoto(file: File): Result<String?> = runCatching {
        // The compressed copy is what gets uploaded and named in the part, not the caller's
        // original file.
        val compressed = withContext(Dispatchers.IO) { ImageCompressor.compress(file, cacheDir) }
        val part = MultipartBody.Part.createFormData(
            "photo",
            compressed.name,
            compressed.asRequestBody("image/jpeg".toMediaType()),
        )
        call { api.uploadMyPhoto(part) }.photoUrl
    }

    /**
     * runCatching in the public methods turns these IllegalStateExceptions into Result.failure, so
     * the message string is what screens receive as the error code.
     */
    private companion object {
        /** The stable machine code on a v2 error body (`{"error":"…"}`). */
        val ERROR_CODE = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
    }
}
