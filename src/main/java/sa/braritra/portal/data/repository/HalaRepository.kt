/*
 * Wraps the MobileApi calls that load types, submit a receipt, list receipts and fetch one
 * receipt, each returning a Result. Every call runs inside runCatching, so a non-success HTTP
 * response becomes a failure whose message is the server's "error" value or "http_error". A
 * missing body gives an empty list for the list calls and an "empty_body" failure for the others.
 */
package sa.braritra.portal.data.repository

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.HalaLineDto
import sa.braritra.portal.data.model.HalaReceiptDetail
import sa.braritra.portal.data.model.HalaReceiptRow
import sa.braritra.portal.data.model.HalaTypeDto

class HalaRepository(private val api: MobileApi) {

    suspend fun loadTypes(): Result<List<HalaTypeDto>> = runCatching {
        val resp = api.halaTypes()
        // error() throws inside runCatching, so the failure's message is the parsed server error.
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        // A successful response with no body, or no types, yields an empty list rather than a
        // failure.
        resp.body()?.types.orEmpty()
    }

    /** يرسل الإيصال. الأصناف تُرسل كنص JSON مع الملاحظة والصورة الرئيسية الاختيارية. */
    suspend fun submit(lines: List<HalaLineDto>, note: String, mainPhoto: File?): Result<String> = runCatching {
        // All lines travel as one JSON array string in a text/plain part, not as separate form
        // fields.
        val itemsJson = Json.encodeToString(
            ListSerializer(HalaLineDto.serializer()),
            lines,
        ).toRequestBody(TEXT_PLAIN)
        val resp = api.submitHalaReceipt(
            items = itemsJson,
            note = note.toRequestBody(TEXT_PLAIN),
            mainPhoto = mainPhoto?.let { filePart("mainPhoto", it) },
        )
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        // Success needs an id in the body; without one the result is an "empty_body" failure.
        resp.body()?.id ?: error("empty_body")
    }

    suspend fun loadReceipts(): Result<List<HalaReceiptRow>> = runCatching {
        val resp = api.halaReceipts()
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body()?.receipts.orEmpty()
    }

    suspend fun loadReceipt(id: String): Result<HalaReceiptDetail> = runCatching {
        val resp = api.halaReceipt(id)
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body()?.receipt ?: error("empty_body")
    }

    private fun filePart(name: String, file: File): MultipartBody.Part {
        // The part is always labelled image/jpeg, whatever the file's actual format.
        val body = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(name, file.name, body)
    }

    private fun parseError(body: String?): String {
        if (body.isNullOrBlank()) return "http_error"
        // Takes the first "error" string value, e.g. {"error":"bad_qty"} gives "bad_qty"; an empty
        // value "" does not match and falls back to "http_error".
        return Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)
            ?.groupValues?.get(1) ?: "http_error"
    }

    companion object {
        private val TEXT_PLAIN = "text/plain".toMediaTypeOrNull()
    }
}
