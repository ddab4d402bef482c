/*
 * Adds a Bearer token from SecurePrefs to outgoing requests.
 */
package sa.braritra.portal.core.network

import okhttp3.Interceptor
import okhttp3.Response
import sa.braritra.portal.core.storage.SecurePrefs

class AuthInterceptor(private val prefs: SecurePrefs) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val token = prefs.accessToken
        // A header that is already set, such as on TokenAuthenticator's retry, is kept; with no
        // stored token the request goes out unchanged.
        val authed = if (token != null && req.header("Authorization") == null) {
            req.newBuilder().header("Authorization", "Bearer $token").build()
        } else req
        return chain.proceed(authed)
    }
}
