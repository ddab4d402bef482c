/*
 * Builds the Retrofit MobileApi on an OkHttp client that adds the stored access token to each
 * request and, on a 401, lets TokenAuthenticator refresh it and retry, with both reading the same
 * SecurePrefs.
 */
package sa.braritra.portal.core.network

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import sa.braritra.portal.BuildConfig
import sa.braritra.portal.core.storage.SecurePrefs
import sa.braritra.portal.data.api.MobileApi

/** پیکربندی گزارشِ HTTP — در ریلیز `Level.NONE` تا بدنهٔ درخواست‌ها و پاسخ‌ها در لاگ نیاید. */
object ApiClient {

    /**
     * Unknown response fields are skipped, and null properties are left out when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun httpClient(prefs: SecurePrefs): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }
        // Interceptors run in the order added, so the logger sees requests that already carry the
        // Authorization header.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(prefs))
            .addInterceptor(logging)
            .authenticator(TokenAuthenticator(prefs))
            .build()
    }

    fun create(prefs: SecurePrefs, http: OkHttpClient = httpClient(prefs)): MobileApi {
        // Retrofit requires the base URL to end with a slash; doRefresh also appends auth/refresh
        // straight onto it.
        return Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(http)
            .addConverterFactory(
                json.asConverterFactory("application/json".toMediaType())
            )
            .build()
            .create(MobileApi::class.java)
    }
}
