/*
 * Wraps each reference-data call on MobileApi in a suspend function that returns a Kotlin Result
 * instead of throwing. Every loader follows one path: call the endpoint, turn a non-success
 * response into an IllegalStateException whose message comes from parseError, and turn a missing
 * body into an empty_body failure. runCatching folds those exceptions, and any thrown by the call
 * itself, into Result.failure. The class holds no state beyond the api reference, so the loaders
 * can be called in any order.
 */
package sa.braritra.portal.data.repository

import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.MaterialsResponse
import sa.braritra.portal.data.model.MenuResponse
import sa.braritra.portal.data.model.MixDetail
import sa.braritra.portal.data.model.MixesListResponse
import sa.braritra.portal.data.model.ProceduresResponse
import sa.braritra.portal.data.model.RecipeDetail

/**
 * مستودع المراجع (القائمة + تفاصيل الوصفات + تفاصيل «مخلّط»).
 */
class ReferenceRepository(private val api: MobileApi) {

    suspend fun loadMenu(): Result<MenuResponse> = runCatching {
        val resp = api.menu()
        if (!resp.isSuccessful) {
            // The failure message is the server's error string when one is found, otherwise
            // http_error.
            throw IllegalStateException(parseError(resp.errorBody()?.string()))
        }
        // A successful response with no body still fails, with message empty_body.
        resp.body() ?: throw IllegalStateException("empty_body")
    }

    /**
     * Same failure mapping as loadMenu, with id passed unchanged to the endpoint.
     */
    suspend fun loadRecipe(id: String): Result<RecipeDetail> = runCatching {
        val resp = api.recipeDetail(id)
        if (!resp.isSuccessful) {
            throw IllegalStateException(parseError(resp.errorBody()?.string()))
        }
        resp.body() ?: throw IllegalStateException("empty_body")
    }

    suspend fun loadMix(id: String): Result<MixDetail> = runCatching {
        val resp = api.mixDetail(id)
        if (!resp.isSuccessful) {
            throw IllegalStateException(parseError(resp.errorBody()?.string()))
        }
        resp.body() ?: throw IllegalStateException("empty_body")
    }

    /** قائمة «المخاليط». */
    suspend fun loadMixesList(): Result<MixesListResponse> = runCatching {
        val resp = api.mixesList()
        if (!resp.isSuccessful) {
            throw IllegalStateException(parseError(resp.errorBody()?.string()))
        }
        resp.body() ?: throw IllegalStateException("empty_body")
    }

    /** قائمة المواد. */
    suspend fun loadMaterials(): Result<MaterialsResponse> = runCatching {
        val resp = api.materialsList()
        if (!resp.isSuccessful) {
            throw IllegalStateException(parseError(resp.errorBody()?.string()))
        }
        resp.body() ?: throw IllegalStateException("empty_body")
    }

    /** قائمة الإجراءات. */
    suspend fun loadProcedures(): Result<ProceduresResponse> = runCatching {
        val resp = api.proceduresList()
        if (!resp.isSuccessful) {
            throw IllegalStateException(parseError(resp.errorBody()?.string()))
        }
        resp.body() ?: throw IllegalStateException("empty_body")
    }

    private fun parseError(body: String?): String {
        // A null or whitespace-only error body skips the regex.
        if (body.isNullOrBlank()) return "http_error"
        // Takes the first quoted value of an error key, e.g. {"error": "not_found"} yields
        // not_found.
        val m = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)
        // No match falls back to http_error, including an empty value like "error": "", because
        // the group needs at least one character.
        return m?.groupValues?.get(1) ?: "http_error"
    }
}
