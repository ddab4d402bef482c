package sa.braritra.portal.core.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

/**
 * The session store: tokens, the server's device id, the signed-in user and the cached FCM token,
 * kept in the app's private SharedPreferences.
 */
class SecurePrefs(context: Context) {

    private val appContext = context.applicationContext
    private val sp: SharedPreferences = appContext.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)

    private fun string(key: String) = object {
        operator fun getValue(thisRef: Any?, property: Any?): String? = sp.getString(key, null)
        operator fun setValue(thisRef: Any?, property: Any?, value: String?) = sp.edit().putString(key, value).apply()
    }

    var accessToken: String? by string("access_token")
    var refreshToken: String? by string("refresh_token")
    /** The server's id for this device (device_id), not the install UUID. */
    var deviceId: String? by string("device_id")
    var userName: String? by string("user_name")
    var role: String? by string("role")
    var permissionsJson: String? by string("permissions_json")
    var fcmToken: String? by string("fcm_token")

    /** A random id made once per install and sent with every login. */
    fun getOrCreateDeviceUuid(): String =
        sp.getString("device_uuid", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("device_uuid", it).apply()
        }

    @SuppressLint("HardwareIds")
    fun getHardwareId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: getOrCreateDeviceUuid()

    /** Forgets the session; the install UUID and the cached FCM token stay for the next login. */
    fun clearSession() {
        sp.edit()
            .remove("access_token").remove("refresh_token").remove("device_id")
            .remove("user_name").remove("role").remove("permissions_json")
            .apply()
    }
}
