/*
 * Builds the notification body and spoken prompt for shift alerts in the language that
 * ShiftAlerts.language reports. locale picks Arabic with Latin digits or US English, and time and
 * branch feed into body. voice depends only on the payload's name and kind. A time that fails to
 * parse becomes an empty string instead of throwing.
 */
package sa.braritra.portal.core.alerts

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import sa.braritra.portal.R

/** Notification copy + voice prompt, in the user's chosen language. Pure formatting from localized strings. */
internal object AlertTexts {

    /**
     * The nu-latn extension keeps digits in Arabic-formatted times as Latin numerals. Any other
     * language value falls back to Locale.US.
     */
    fun locale(ctx: Context): Locale =
        if (ShiftAlerts.language(ctx) == "ar") Locale.forLanguageTag("ar-SA-u-nu-latn") else Locale.US

    /** 12-hour wall-clock time in the device timezone, e.g. "8:31 AM". */
    fun time(ctx: Context, iso: String): String = runCatching {
        val z = ZoneId.systemDefault()
        // Instant.parse needs an ISO-8601 instant with a zone designator. Anything else throws,
        // and runCatching turns that into "".
        DateTimeFormatter.ofPattern("h:mm a", locale(ctx)).format(Instant.parse(iso).atZone(z))
    }.getOrDefault("")

    /**
     * Uses the branch name in the selected language and falls back to the other one. The result is
     * null only when both are null.
     */
    fun branch(ctx: Context, p: AlertPayload): String? =
        if (ShiftAlerts.language(ctx) == "ar") (p.branchAr ?: p.branchEn) else (p.branchEn ?: p.branchAr)

    fun body(ctx: Context, p: AlertPayload): String {
        val t = time(ctx, p.timeIso)
        val b = branch(ctx, p)
        // Any kind other than "checkin" is treated as a check-out.
        return if (p.kind == "checkin") {
            if (b != null) ctx.getString(R.string.alert_checkin_body, t, b)
            else ctx.getString(R.string.alert_checkin_body_nobranch, t)
        } else {
            // The detailed check-out text needs both a branch and a distance. If either is
            // missing, the simple variant with only the time is used.
            if (b != null && p.distanceM != null) ctx.getString(R.string.alert_checkout_body, p.distanceM, b, t)
            else ctx.getString(R.string.alert_checkout_body_simple, t)
        }
    }

    fun voice(ctx: Context, p: AlertPayload): String {
        val hasName = p.name.isNotBlank()
        val isIn = p.kind == "checkin"
        // The name cases are checked first, so a blank or whitespace-only name selects the noname
        // strings.
        return when {
            hasName && isIn  -> ctx.getString(R.string.alert_checkin_voice, p.name)
            hasName          -> ctx.getString(R.string.alert_checkout_voice, p.name)
            isIn             -> ctx.getString(R.string.alert_checkin_voice_noname)
            else             -> ctx.getString(R.string.alert_checkout_voice_noname)
        }
    }
}
