package sa.braritra.portal.core.i18n

import android.content.Context

/** The language the user chose in the app ("ar", "en"); null follows the phone's language. */
object LocalePrefs {

    private const val FILE = "locale_prefs"
    private const val KEY = "language_tag"

    fun read(ctx: Context): String? =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null)?.takeIf { it.isNotBlank() }

    /** A blank or null tag clears the choice. */
    fun write(ctx: Context, tag: String?) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().apply {
            if (tag.isNullOrBlank()) remove(KEY) else putString(KEY, tag)
        }.commit()
    }
}
