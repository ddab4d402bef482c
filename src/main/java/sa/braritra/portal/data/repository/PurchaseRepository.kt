/*
 * Wraps the purchase endpoints of MobileApi so that callers get a Result, or null for extraction,
 * instead of raw HTTP responses. Non-2xx answers become failures whose message comes from
 * parseError, a successful answer with no body becomes "empty_body", and a 409 on create becomes a
 * DuplicatePurchaseException. Extraction and creation both send multipart requests: scalar fields
 * go through text() as text/plain parts and the file goes through filePart(). The cacheDir is used
 * only when prepareForUpload hands an image to ImageCompressor.
 */
package sa.braritra.portal.data.repository

import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import sa.braritra.portal.core.image.ImageCompressor
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.PurchaseDuplicateResponse
import sa.braritra.portal.data.model.PurchaseExtractFields
import sa.braritra.portal.data.model.PurchaseFormDataResponse
import sa.braritra.portal.data.model.PurchaseListItemDto

class PurchaseRepository(private val api: MobileApi, private val cacheDir: File) {

    /**
     * error() throws inside runCatching, so both the server message and "empty_body" end up as
     * Result.failure rather than escaping to the caller.
     */
    suspend fun loadFormData(): Result<PurchaseFormDataResponse> = runCatching {
        val resp = api.purchaseFormData()
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body() ?: error("empty_body")
    }

    suspend fun myPurchases(): Result<List<PurchaseListItemDto>> = runCatching {
        val resp = api.myPurchases()
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        // A success with no body, or with a null purchases list, yields an empty list rather than
        // a failure.
        resp.body()?.purchases.orEmpty()
    }

    /**
     * Runs the server extractor. Returns the extracted fields, or null on any
     * failure or when the server does not report success.
     */
    suspend fun extract(file: File, isPdf: Boolean): PurchaseExtractFields? = try {
        val resp = api.extractPurchaseInvoice(filePart("file", file, isPdf))
        // ok must be exactly true; a missing or null ok field is treated like a failed call.
        if (resp.isSuccessful && resp.body()?.ok == true) resp.body()?.fields
        else null
    } catch (_: Exception) {
        null
    }

    /**
     * Prepares the picked file for upload. PDFs pass through untouched;
     * images run through [ImageCompressor] first.
     */
    fun prepareForUpload(file: File, isPdf: Boolean): File =
        if (isPdf) file else ImageCompressor.compress(file, cacheDir)

    /**
     * Creates a new purchase.
     * Returns a successful Result containing the newly created purchase id, or a failure Result;
     * a 409 answer fails with [DuplicatePurchaseException].
     */
    suspend fun create(
        categoryId: String,
        branchId: String?,
        hasInvoice: Boolean,
        supplierNameText: String?,
        invoiceNumber: String?,
        invoiceDate: String?,
        vatNumber: String?,
        subtotal: String?,
        vatAmount: String?,
        total: String,
        purchaseDate: String,
        note: String?,
        aiAssisted: Boolean,
        allowDuplicate: Boolean,
        file: File?,
        isPdf: Boolean
    ): Result<String> = runCatching {
        // Nullable fields are sent only when present, so the server never receives an empty part
        // for an absent value; booleans travel as the strings "true" or "false".
        val resp = api.createPurchase(
            categoryId = text(categoryId),
            branchId = branchId?.let { text(it) },
            hasInvoice = text(hasInvoice.toString()),
            supplierNameText = supplierNameText?.let { text(it) },
            invoiceNumber = invoiceNumber?.let { text(it) },
            invoiceDate = invoiceDate?.let { text(it) },
            vatNumber = vatNumber?.let { text(it) },
            subtotal = subtotal?.let { text(it) },
            vatAmount = vatAmount?.let { text(it) },
            total = text(total),
            purchaseDate = text(purchaseDate),
            note = note?.let { text(it) },
            aiAssisted = text(aiAssisted.toString()),
            allowDuplicate = text(allowDuplicate.toString()),
            file = file?.let { filePart("file", it, isPdf) },
        )
        // Checked before isSuccessful so that a duplicate gets its own exception instead of the
        // generic parseError message.
        if (resp.code() == 409) {
            // The error body describes the existing purchase; decoded leniently,
            // an unreadable body still yields the exception.
            val body = resp.errorBody()?.string().orEmpty()
            val parsed = runCatching {
                LENIENT.decodeFromString(PurchaseDuplicateResponse.serializer(), body)
            }.getOrNull()
            // With an unparseable body the exception still carries an empty message and a null
            // existingId.
            throw DuplicatePurchaseException(parsed?.message.orEmpty(), parsed?.existingId)
        }
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body()?.purchaseId ?: error("empty_body")
    }

    private fun text(v: String): RequestBody = v.toRequestBody(TEXT_PLAIN)

    private fun filePart(name: String, file: File, isPdf: Boolean): MultipartBody.Part {
        // Any non-PDF file is labelled image/jpeg, whatever its actual format.
        val mime = (if (isPdf) "application/pdf" else "image/jpeg").toMediaTypeOrNull()
        // For example, a PDF named "scan" is sent as "scan.pdf", while "a.PDF" keeps its name;
        // image names are never changed.
        val displayName = if (isPdf && !file.name.endsWith(".pdf", ignoreCase = true)) "${file.name}.pdf" else file.name
        return MultipartBody.Part.createFormData(name, displayName, file.asRequestBody(mime))
    }

    /**
     * Extracts a message from a JSON-like error body by regex rather than by full parsing.
     * "message" wins over "error", so {"error":"y","message":"x"} gives "x". An empty value such
     * as "" does not match [^"]+, so it falls through to the next pattern or to "http_error".
     */
    private fun parseError(body: String?): String {
        if (body.isNullOrBlank()) return "http_error"
        Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(body)?.let { return it.groupValues[1] }
        Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)?.let { return it.groupValues[1] }
        return "http_error"
    }

    companion object {
        private val TEXT_PLAIN = "text/plain".toMediaTypeOrNull()
        /**
         * ignoreUnknownKeys lets the duplicate response carry extra fields without the decode
         * failing.
         */
        private val LENIENT = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
