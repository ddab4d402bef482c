package sa.braritra.portal.data.repository

import android.os.Build
import kotlinx.serialization.json.Json
import sa.braritra.portal.BuildConfig
import sa.braritra.portal.core.storage.SecurePrefs
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.ApiError
import sa.braritra.portal.data.model.AppReleaseInfo
import sa.braritra.portal.data.model.DeviceStatusRequest
import sa.braritra.portal.data.model.FcmTokenRequest
import sa.braritra.portal.data.model.LoginRequest
import sa.braritra.portal.data.model.LoginResponse
import sa.braritra.portal.data.model.UserInfo
import sa.braritra.portal.data.model.UserPermissions

/**
 * Auth + enrolment conversation with the server.
 *
 * Outcomes of login():
 *   → AuthOutcome.Pending   device awaiting approval
 *   → AuthOutcome.Approved  device approved, tokens stored
 *   → AuthOutcome.Revoked   device was revoked
 *   → AuthOutcome.Error     anything else (network, HTTP error, empty body, unknown status)
 *
 * Every login with a body persists:
 *   • device_id
 *   • user name, role and permission flags as a single JSON blob
 *   • access + refresh tokens when the device is approved
 */
class AuthRepository(
    private val api: MobileApi,
    private val prefs: SecurePrefs,
) {

    /**
     * Lenient decoder for error bodies, so extra server fields do not make parsing fail and drop
     * the error code.
     */
    private val errorJson = Json { ignoreUnknownKeys = true }

    suspend fun login(
        email: String,
        password: String,
    ): AuthOutcome {
        // The device UUID is reused across logins, so the server sees the same device on every
        // attempt.
        val deviceUuid = prefs.getOrCreateDeviceUuid()
        // Any thrown exception, including a connection failure, becomes Error("network") with the
        // exception message as detail.
        val resp = runCatching {
            api.login(
                LoginRequest(
                    email          = email.trim(),
                    password       = password,
                    deviceUuid     = deviceUuid,
                    hardwareId     = prefs.getHardwareId(),
                    deviceModel    = "${Build.MANUFACTURER} ${Build.MODEL}",
                    androidVersion = "Android ${Build.VERSION.RELEASE}",
                    appVersion     = BuildConfig.VERSION_NAME,
                ),
            )
        }.getOrElse { return AuthOutcome.Error("network", it.message) }

        return when {
            resp.isSuccessful -> handleLoginBody(resp.body())
            else              -> handleError(resp.errorBody()?.string(), resp.code())
        }
    }

    private fun handleLoginBody(body: LoginResponse?): AuthOutcome {
        // A successful response with no body stores nothing and leaves any earlier session values
        // in place.
        body ?: return AuthOutcome.Error("empty_body", null)
        // Identity and permissions are written before the status check, so they are stored even
        // for pending or revoked devices.
        prefs.deviceId         = body.device.id
        prefs.userName         = body.user.name
        prefs.role             = body.user.role
        prefs.permissionsJson  = buildPermissionsJson(body.user)

        return when (body.device.status) {
            "APPROVED" -> {
                // Tokens are stored only on approval; a null token in the body overwrites any
                // stored one with null.
                prefs.accessToken  = body.access?.token
                prefs.refreshToken = body.refresh?.token
                AuthOutcome.Approved(userName = body.user.name)
            }
            "PENDING"  -> AuthOutcome.Pending(
                deviceId = body.device.id,
                userName = body.user.name,
                lockedTo = body.device.lockedTo,
            )
            "REVOKED"  -> AuthOutcome.Revoked(deviceId = body.device.id)
            else       -> AuthOutcome.Error("unknown_status", body.device.status)
        }
    }

    /**
     * The JSON is built by hand with fixed keys and boolean values, so no escaping is needed; the
     * output is always a complete object with every flag present.
     */
    private fun buildPermissionsJson(u: UserInfo): String = buildString {
        append("{")
        appendField("canCloseCashShift",         u.canCloseCashShift)
        append(",")
        appendField("canViewMenu",               u.canViewMenu)
        append(",")
        appendField("canViewMixes",              u.canViewMixes)
        append(",")
        appendField("canViewRecipes",            u.canViewRecipes)
        append(",")
        appendField("canViewOps",                u.canViewOps)
        append(",")
        appendField("canViewMaterials",          u.canViewMaterials)
        append(",")
        appendField("canViewChecklistReports",   u.canViewChecklistReports)
        append(",")
        appendField("canViewHalaReceipts",       u.canViewHalaReceipts)
        append(",")
        appendField("canRecordPurchases",        u.canRecordPurchases)
        // Cash float + branch inspection
        append(",")
        appendField("canViewFloats",             u.canViewFloats)
        append(",")
        appendField("canManageFloats",           u.canManageFloats)
        append(",")
        appendField("canInspectBranches",        u.canInspectBranches)
        append("}")
    }

    // Missing flags are written as false.
    private fun StringBuilder.appendField(key: String, value: Boolean?) {
        append("\"$key\":${(value ?: false)}")
    }

    /**
     * When the error body is missing or cannot be parsed, the code falls back to "http_<status>",
     * e.g. "http_503"; the detail is then null.
     */
    private fun handleError(raw: String?, http: Int): AuthOutcome {
        val parsed = runCatching { raw?.let { errorJson.decodeFromString(ApiError.serializer(), it) } }
            .getOrNull()
        return AuthOutcome.Error(parsed?.error ?: "http_$http", parsed?.message)
    }

    /** Poll a pending device's status; null when there is no device id or the call fails. */
    suspend fun pollDeviceStatus(): String? {
        // Without a stored device id there is nothing to poll. A non-2xx response usually has a
        // null body and so also yields null.
        val id = prefs.deviceId ?: return null
        return runCatching { api.deviceStatus(DeviceStatusRequest(id)) }.getOrNull()?.body()?.status
    }

    suspend fun fetchReleaseInfo(): AppReleaseInfo? =
        runCatching { api.version() }.getOrNull()?.body()

    fun logout() { prefs.clearSession() }

    /**
     * Cache the FCM token and push it to the server.
     * No-op when not signed in.
     */
    suspend fun reportFcmToken(token: String): Boolean {
        // The token is cached even when not signed in, so resendCachedFcmToken can deliver it
        // after login.
        prefs.fcmToken = token
        if (!isSignedIn) return false
        val resp = runCatching { api.reportFcmToken(FcmTokenRequest(token)) }.getOrNull()
        return resp?.isSuccessful == true
    }

    /**
     * Replay the cached token to the server.
     * Returns true when a token was cached AND the HTTP call succeeded.
     */
    suspend fun resendCachedFcmToken(): Boolean {
        val existing = prefs.fcmToken ?: return false
        return reportFcmToken(existing)
    }

    /**
     * Both the access token and the device id are required; a pending device has an id but no
     * token, so it counts as signed out.
     */
    val isSignedIn: Boolean
        get() = prefs.accessToken != null && prefs.deviceId != null

    fun cachedUserName(): String = prefs.userName.orEmpty()

    fun cachedPermissions(): UserPermissions = UserPermissions.fromJson(prefs.permissionsJson)

    /**
     * Fetch fresh permissions from `/me` and persist them into prefs on success.
     */
    suspend fun refreshFromMe(): UserPermissions? = runCatching {
        val resp = api.me()
        // Non-2xx responses and empty bodies return null and leave the cached permissions
        // untouched.
        if (!resp.isSuccessful) return@runCatching null
        val body = resp.body() ?: return@runCatching null
        prefs.userName        = body.user.name
        prefs.role            = body.user.role
        prefs.permissionsJson = buildPermissionsJson(body.user)
        // The result is parsed from the stored JSON, so it matches exactly what
        // cachedPermissions() will return later.
        UserPermissions.fromJson(prefs.permissionsJson)
    }.getOrNull()
}
