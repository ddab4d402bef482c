/*
 * Refreshes the access token on a 401 and has OkHttp retry the request with the new Bearer header.
 * A mutex shared by all instances makes concurrent 401s wait while one refresh runs, and the rest
 * reuse the token it stored. doRefresh saves both returned tokens and sorts outcomes so that only
 * a 401 or 403 clears the session and signals SessionEvents; returning null hands the 401 back to
 * the caller.
 */
package sa.braritra.portal.core.network

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import sa.braritra.portal.BuildConfig
import sa.braritra.portal.core.storage.SecurePrefs
import sa.braritra.portal.data.model.RefreshResponse

/**
 * تمدید خودکار access token هنگام دریافت 401.
 * - refresh ای که «موقتاً» شکست بخورد (شبکه/5xx/timeout) نشست را پاک نمی‌کند؛
 *   فقط پاسخ 401/403 یعنی نشست واقعاً مرده.
 */
class TokenAuthenticator(private val prefs: SecurePrefs) : Authenticator {

    private val json = Json { ignoreUnknownKeys = true }
    private val refreshClient = OkHttpClient.Builder().build() // بدون AuthInterceptor (جلوگیری از حلقه)

    override fun authenticate(route: Route?, response: Response): Request? {
        // جلوگیری از حلقهٔ refresh روی خود endpoint تمدید
        if (response.request.url.encodedPath.endsWith("/auth/refresh")) return null

        // Without a device id or refresh token no refresh is attempted and the 401 stands.
        val deviceId = prefs.deviceId ?: return null
        val refresh = prefs.refreshToken ?: return null

        val newAccess = runBlocking {
            mutex.withLock {
                val current = prefs.accessToken
                val originalAuth = response.request.header("Authorization")
                // اگر در این فاصله یک عامل دیگر تمدید کرده، همان را به‌کار بگیر
                if (current == null || originalAuth == "Bearer $current") {
                    when (val r = doRefresh(deviceId, refresh)) {
                        is Refresh.Ok -> r.access
                        is Refresh.Dead -> {
                            prefs.clearSession()
                            SessionEvents.emitExpired(r.code)
                            null
                        }
                        Refresh.Transient -> null // نشست را نگه دار
                    }
                } else {
                    current
                }
            }
        } ?: return null
        // When this request passes through AuthInterceptor again, this header is kept because one
        // is already set.
        return response.request.newBuilder()
            .header("Authorization", "Bearer $newAccess").build()
    }

    private sealed interface Refresh {
        data class Ok(val access: String) : Refresh
        data class Dead(val code: String) : Refresh
        data object Transient : Refresh
    }

    private fun doRefresh(deviceId: String, refresh: String): Refresh {
        val payload = """{"deviceId":"$deviceId","refreshToken":"$refresh"}"""
        val req = Request.Builder()
            .url(BuildConfig.API_BASE_URL + "auth/refresh")
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        // Any exception from execute, such as a timeout or no connection, becomes Transient.
        val resp = runCatching { refreshClient.newCall(req).execute() }.getOrNull()
            ?: return Refresh.Transient // شبکه/تایم‌اوت → نشست را پاک نکن
        resp.use { r ->
            val body = r.body?.string()
            if (r.isSuccessful) {
                // A 2xx whose body is missing or fails to parse is treated as Transient, keeping
                // the session.
                val parsed = body?.let { runCatching { json.decodeFromString<RefreshResponse>(it) }.getOrNull() }
                if (parsed != null) {
                    prefs.accessToken = parsed.access.token
                    prefs.refreshToken = parsed.refresh.token
                    return Refresh.Ok(parsed.access.token)
                }
                return Refresh.Transient
            }
            // فقط 401/403 یعنی نشست مرده؛ سایر کدها موقتی‌اند
            return if (r.code == 401 || r.code == 403) {
                // Example: a 403 with body {"error":"revoked"} yields Dead("revoked"); without
                // that field the code is session_expired.
                Refresh.Dead(body?.let { ERROR_CODE.find(it)?.groupValues?.get(1) } ?: "session_expired")
            } else Refresh.Transient
        }
    }

    companion object {
        private val mutex = Mutex()
        /**
         * Captures the string value of the first "error" field in a raw body, without full JSON
         * parsing.
         */
        private val ERROR_CODE = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
    }
}
