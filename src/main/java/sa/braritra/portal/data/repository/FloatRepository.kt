/*
 * Wraps float and top-up calls on MobileApi so each returns a Result: any thrown exception,
 * including the error() raised on a non-successful response, becomes a failure carrying the
 * message from parseError. A missing body fails with empty_body, except for the top-up list, which
 * falls back to empty.
 */
package sa.braritra.portal.data.repository

import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.CreateTopUpRequest
import sa.braritra.portal.data.model.FloatTopUpDto
import sa.braritra.portal.data.model.FloatsResponse

class FloatRepository(private val api: MobileApi) {

    suspend fun loadFloats(): Result<FloatsResponse> = runCatching {
        val resp = api.floats()
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body() ?: error("empty_body")
    }

    suspend fun loadTopUps(userId: String): Result<List<FloatTopUpDto>> = runCatching {
        val resp = api.floatTopUps(userId)
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body()?.topUps ?: emptyList()
    }

    suspend fun createTopUp(
        userId: String,
        amount: String,
        transferredAt: String,
        reference: String?,
        note: String?
    ): Result<String> = runCatching {
        val body = CreateTopUpRequest(
            userId = userId,
            amount = amount,
            transferredAt = transferredAt,
            reference = reference?.takeIf { it.isNotBlank() },
            note = note?.takeIf { it.isNotBlank() }
        )
        val resp = api.createFloatTopUp(body)
        if (!resp.isSuccessful) error(parseError(resp.errorBody()?.string()))
        resp.body()?.topUpId ?: error("empty_body")
    }

    private fun parseError(body: String?): String {
        if (body.isNullOrBlank()) return "http_error"
        // Scans the raw text instead of parsing JSON, and prefers a message value over an error
        // value; an empty value such as "message":"" does not match, so the check falls through to
        // the next pattern.
        val m = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"").find(body)
        if (m != null) return m.groupValues[1]
        val e = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)
        if (e != null) return e.groupValues[1]
        return "http_error"
    }
}
