/*
 * Wraps the cash-shift calls of the API (load the current shift, open, add or remove an expense,
 * close) so that each returns a Result instead of throwing. Every method runs its call inside
 * runCatching, turns a non-success HTTP status into a failure whose message comes from parseError,
 * and, where a body is expected, turns a null body into "empty_body". The expense and close calls
 * send multipart forms: scalar fields go as text/plain parts, and the image is compressed on the
 * IO dispatcher before being attached through filePart.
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
import sa.braritra.portal.data.model.CashCloseResponse
import sa.braritra.portal.data.model.CashCurrentResponse
import sa.braritra.portal.data.model.CashOpenRequest
import sa.braritra.portal.data.model.CashOpenResponse

/** Thin wrapper over the cash calls of [MobileApi]. Maps server error codes to plain strings. */
class CashRepository(
    private val api: MobileApi,
    private val cacheDir: File,
) {
    suspend fun loadCurrent(): Result<CashCurrentResponse> = runCatching {
        val resp = api.cashCurrent()
        // error() throws IllegalStateException, so runCatching turns both a failed status and a
        // missing body into Result.failure carrying that message.
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body() ?: error("empty_body")
    }

    suspend fun openShift(openingCash: Double, branchId: String?): Result<CashOpenResponse> =
        runCatching {
            val resp = api.cashOpen(CashOpenRequest(openingCash, branchId))
            if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
            resp.body() ?: error("empty_body")
        }

    suspend fun addExpense(
        shiftId: String,
        category: String,
        amount: Double,
        description: String?,
        paidFromCash: Boolean,
        receipt: File,
    ): Result<Unit> = runCatching {
        val plain = "text/plain".toMediaTypeOrNull()
        val resp = api.cashAddExpense(
            shiftId = shiftId.toRequestBody(plain),
            category = category.toRequestBody(plain),
            amount = amount.toString().toRequestBody(plain),
            description = (description ?: "").toRequestBody(plain),
            paidFromCash = paidFromCash.toString().toRequestBody(plain),
            receipt = filePart("receipt", withContext(Dispatchers.IO) {
                ImageCompressor.compress(receipt, cacheDir)
            }),
        )
        // On success the response body is ignored and the Result holds Unit.
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
    }

    suspend fun removeExpense(id: String): Result<Unit> = runCatching {
        val resp = api.cashRemoveExpense(id)
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
    }

    suspend fun closeShift(
        shiftId: String,
        actualCash: Double,
        notes: String?,
        revenuesJson: String,
        discountsJson: String,
        closingReport: File,
    ): Result<CashCloseResponse> = runCatching {
        val plain = "text/plain".toMediaTypeOrNull()
        val resp = api.cashClose(
            shiftId = shiftId.toRequestBody(plain),
            actualCash = actualCash.toString().toRequestBody(plain),
            notes = (notes ?: "").toRequestBody(plain),
            revenues = revenuesJson.toRequestBody(plain),
            discounts = discountsJson.toRequestBody(plain),
            closingReport = filePart("closingReport", withContext(Dispatchers.IO) {
                ImageCompressor.compress(closingReport, cacheDir)
            }),
        )
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        // Unlike addExpense, closing needs the server's response, so a null body here is a
        // failure.
        resp.body() ?: error("empty_body")
    }

    /**
     * The file's own name becomes the part's filename, and the content type is always image/jpeg.
     */
    private fun filePart(name: String, file: File): MultipartBody.Part =
        MultipartBody.Part.createFormData(
            name,
            file.name,
            file.asRequestBody("image/jpeg".toMediaTypeOrNull()),
        )

    /**
     * For a body like {"error": "shift_closed"} this returns shift_closed; a blank body, a body
     * without that key, or an empty value ("error":"" fails the one-or-more match) yields
     * http_error.
     */
    private fun parseError(body: String?): String {
        if (body.isNullOrBlank()) return "http_error"
        return Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1) ?: "http_error"
    }
}
