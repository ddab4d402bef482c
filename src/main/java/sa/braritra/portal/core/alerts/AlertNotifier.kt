/*
 * Builds and posts the attendance notifications: a check-in reminder with open and snooze actions,
 * a plain reminder, and a missed-checkout alert whose extra action opens the excuse screen. Each
 * public poster takes its strings from ShiftAlerts.localized, builds the notification through
 * builder(), and hands it to post(). The check-in and checkout posters also fill an AlertPayload
 * so that AlertTexts.body can word the text. Every tap target is a PendingIntent from open(),
 * which wraps mainIntent so that MainActivity reads the screen to show from
 * ShiftAlerts.EXTRA_OPEN. The check-in and plain reminders share the NOTIF_CHECKIN id, so either
 * one replaces the other.
 */
package sa.braritra.portal.core.alerts

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import sa.braritra.portal.MainActivity
import sa.braritra.portal.R

/** Posts the attendance alerts of [ShiftAlerts] on its attendance channel, in the app's language. */
internal object AlertNotifier {

    /** Opens the app on [open] (ShiftAlerts.OPEN_*), with the shift end for an excuse. */
    fun mainIntent(ctx: Context, open: String, shiftEndIso: String?): Intent =
        Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(ShiftAlerts.EXTRA_OPEN, open)
            .apply { if (shiftEndIso != null) putExtra(ShiftAlerts.EXTRA_SHIFT_END_AT, shiftEndIso) }

    /** The check-in reminder for the alarm [intent] of ShiftAlarmReceiver, with a snooze that re-arms it. */
    fun postCheckin(ctx: Context, intent: Intent) {
        // Every title, label and body below comes from the localized context c, not from ctx.
        val c = ShiftAlerts.localized(ctx)
        // A missing start time becomes an empty string, and a check-in payload carries no
        // distance.
        val payload = AlertPayload(
            "checkin",
            intent.getStringExtra(ShiftAlerts.EXTRA_START_AT).orEmpty(),
            intent.getStringExtra(ShiftAlerts.EXTRA_BRANCH_AR),
            intent.getStringExtra(ShiftAlerts.EXTRA_BRANCH_EN),
            null,
            ShiftAlerts.firstName(ctx),
        )
        // Request code NOTIF_CHECKIN + 1 keeps this broadcast apart from the activity intents.
        // putExtras copies all the alarm extras, such as start time and branch names, into the
        // snooze intent, and FLAG_UPDATE_CURRENT replaces the extras of any earlier snooze.
        val snooze = PendingIntent.getBroadcast(
            ctx,
            ShiftAlerts.NOTIF_CHECKIN + 1,
            Intent(ctx, ShiftAlarmReceiver::class.java).setAction(ShiftAlarmReceiver.ACTION_SNOOZE).putExtras(intent),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The body tap and the "check in now" action get the same PendingIntent, because open()
        // hashes the same target with a null end for both.
        post(
            ctx, ShiftAlerts.NOTIF_CHECKIN,
            builder(ctx, c.getString(R.string.alert_checkin_title), AlertTexts.body(c, payload), ShiftAlerts.OPEN_CHECKIN, null)
                .addAction(0, c.getString(R.string.alert_checkin_now), open(ctx, ShiftAlerts.OPEN_CHECKIN, null))
                .addAction(0, c.getString(R.string.alert_snooze), snooze),
        )
    }

    /** A reminder without place or time, when no branch fence or no fix is known. */
    fun postPlainReminder(ctx: Context) {
        val c = ShiftAlerts.localized(ctx)
        post(
            ctx, ShiftAlerts.NOTIF_CHECKIN,
            builder(ctx, c.getString(R.string.alert_shift_reminder_title), c.getString(R.string.alert_shift_reminder_body), ShiftAlerts.OPEN_CHECKIN, null),
        )
    }

    /** The shift ended at [endIso] without a checkout; "can't" leads to the excuse for it. */
    fun postCheckout(ctx: Context, endIso: String, branchAr: String?, branchEn: String?, distanceM: Int?) {
        val c = ShiftAlerts.localized(ctx)
        val payload = AlertPayload("checkout", endIso, branchAr, branchEn, distanceM, ShiftAlerts.firstName(ctx))
        // The body opens check-in, but the "can't" action carries endIso so that the excuse screen
        // knows which shift ended.
        post(
            ctx, ShiftAlerts.NOTIF_CHECKOUT,
            builder(ctx, c.getString(R.string.alert_checkout_title), AlertTexts.body(c, payload), ShiftAlerts.OPEN_CHECKIN, null)
                .addAction(0, c.getString(R.string.alert_checkout_cant), open(ctx, ShiftAlerts.OPEN_EXCUSE_CHECKOUT, endIso)),
        )
    }

    /**
     * The request code is the hash of the target joined with the end time, so a null end turns
     * into the text "null". Different screens or shifts then get different PendingIntents, and
     * FLAG_UPDATE_CURRENT doesn't overwrite one's extras with another's.
     */
    private fun open(ctx: Context, target: String, shiftEndIso: String?): PendingIntent =
        PendingIntent.getActivity(
            ctx,
            (target + shiftEndIso).hashCode(),
            mainIntent(ctx, target, shiftEndIso),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Every alert gets this look: high priority, reminder category, expandable text for long
     * bodies, and auto-cancel so that a tap dismisses it.
     */
    private fun builder(ctx: Context, title: String, body: String, target: String, shiftEndIso: String?) =
        NotificationCompat.Builder(ctx, ShiftAlerts.CHANNEL_ATTENDANCE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open(ctx, target, shiftEndIso))

    private fun post(ctx: Context, id: Int, builder: NotificationCompat.Builder) {
        ShiftAlerts.channels(ctx)
        // From Android 13 on, posting needs the runtime POST_NOTIFICATIONS grant; without it the
        // alert is dropped, with no error and no retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // Posting under an id already in use replaces that notification.
        NotificationManagerCompat.from(ctx).notify(id, builder.build())
    }
}
