/*
 * Handles Firebase Cloud Messaging callbacks: new tokens go to the auth repository on a background
 * coroutine. Each incoming message is either handed to CheckoutAlarm or turned into a notification
 * that opens MainActivity when tapped. onMessageReceived works out the title, body, channel and
 * optional routing hint, then showNotification creates the channels, builds the PendingIntent and
 * posts only if permission allows. Other code can call the companion's ensureChannel to create
 * both channels ahead of time.
 */
package sa.braritra.portal.feature.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.MainActivity
import sa.braritra.portal.R
import sa.braritra.portal.core.alerts.CheckoutAlarm
import sa.braritra.portal.core.alerts.ShiftAlerts

/**
 * FCM receiver for push that should appear in Android notification bar.
 *
 * Two channels are created here:
 *
 *  - [CHANNEL_CHECKLIST_ID] — Daily Checklist alerts. High importance + bypass
 *    Do Not Disturb + an aggressive vibration pattern.
 *  - [CHANNEL_ID] — fallback for general push.
 *
 * Routing hint: if the server payload includes an `open` string, the deep-link
 * intent injects it so MainActivity can route to the matching screen.
 */
class JarPortalMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later token reports can
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Outside JarPortalApp there is no container to report the token through.
        val app = applicationContext as? JarPortalApp ?: return
        val container = app.container
        scope.launch {
            // Failures are swallowed and not retried here; the token is reported again only on the
            // next onNewToken call.
            runCatching { container.authRepository.reportFcmToken(token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Title falls back from the notification block to the data map and then to the app name,
        // so a data-only push without a title still shows the app name; body falls back to an
        // empty string.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: getString(R.string.app_name)
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""
        // A checkout alarm rings instead of posting a plain notification.
        val kind = message.data["kind"]
        if (kind == CheckoutAlarm.KIND_REMINDER || kind == CheckoutAlarm.KIND_FINAL) {
            // Returning here means checkout kinds never post a notification-bar entry; the
            // attendance id and raw seconds string are passed on as received.
            CheckoutAlarm.start(this, title, body, message.data["attendanceId"], CheckoutAlarm.seconds(message.data["seconds"]))
            return
        }
        val channelFromPayload = message.notification?.channelId
        // The checklist channel is honoured only from the notification block's channelId, and
        // violations from that or the data key channel_id; anything else, such as data channel_id
        // set to the checklist id, lands on the general channel.
        val channel = when {
            channelFromPayload == CHANNEL_CHECKLIST_ID -> CHANNEL_CHECKLIST_ID
            channelFromPayload == ShiftAlerts.CHANNEL_VIOLATION ||
                message.data["channel_id"] == ShiftAlerts.CHANNEL_VIOLATION ->
                ShiftAlerts.CHANNEL_VIOLATION
            else -> CHANNEL_ID
        }
        // Read the open hint from the payload first; fall back to channel inference
        // so a violations push can still route correctly via channel_id alone.
        val open = message.data["open"]
            ?: if (channel == ShiftAlerts.CHANNEL_VIOLATION) "violations" else null
        showNotification(title, body, channel, open)
    }

    private fun showNotification(
        title: String,
        body: String,
        channelId: String = CHANNEL_ID,
        open: String? = null,
    ) {
        val nm = NotificationManagerCompat.from(this)
        // Channels are created before posting, because a notification aimed at a channel that does
        // not exist yet is not shown on Android 8 and later.
        ensureChannel(this)
        ShiftAlerts.channels(this)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (open != null) putExtra(ShiftAlerts.EXTRA_OPEN, open)
        }
        // Using the hint's hash as the request code keeps PendingIntents for different targets
        // apart, and FLAG_UPDATE_CURRENT lets a later push with the same hint replace the earlier
        // extras; no hint means code 0.
        val pi = PendingIntent.getActivity(
            this,
            open?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .build()

        // On Android 13 and later, a missing POST_NOTIFICATIONS grant drops the push silently
        // after the channels have been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val canNotify = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!canNotify) return
        }
        // A clock-based id gives pushes that arrive in different milliseconds separate ids, so
        // they stack instead of replacing each other.
        nm.notify(System.currentTimeMillis().toInt() % Int.MAX_VALUE, notif)
    }

    companion object {
        const val CHANNEL_ID = "jar_portal_general"
        const val CHANNEL_CHECKLIST_ID = "jar_portal_checklist"
        /**
         * Each channel is created only when absent, so repeated calls are cheap, and a channel
         * already on the device keeps its old settings even if the values below change.
         */
        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val c = NotificationChannel(
                    CHANNEL_ID,
                    ctx.getString(R.string.notif_channel_general_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = ctx.getString(R.string.notif_channel_general_desc)
                    enableLights(true)
                    enableVibration(true)
                }
                nm.createNotificationChannel(c)
            }
            if (nm.getNotificationChannel(CHANNEL_CHECKLIST_ID) == null) {
                val c = NotificationChannel(
                    CHANNEL_CHECKLIST_ID,
                    ctx.getString(R.string.notif_channel_checklist_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = ctx.getString(R.string.notif_channel_checklist_desc)
                    enableLights(true)
                    enableVibration(true)
                    setBypassDnd(true)
                    // Starts at once, vibrates 400 ms, pauses 200, vibrates 400, pauses 200 and
                    // vibrates 600, about 1.8 seconds in all.
                    vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 600)
                }
                nm.createNotificationChannel(c)
            }
        }
    }
}
