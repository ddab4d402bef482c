package sa.braritra.portal.core.i18n

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Applies the per-app language of [LocalePrefs] to contexts and resources. */
object LocaleManager {

    /** [base] with the chosen language and its layout direction, or [base] itself when none is chosen. */
    fun wrapContext(base: Context): Context {
        val tag = LocalePrefs.read(base) ?: return base
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    /**
     * Saves [tag] (blank: the phone's language) and applies it to [ctx]'s resources; an activity
     * picks it up when it is recreated.
     */
    fun apply(ctx: Context, tag: String) {
        LocalePrefs.write(ctx, tag)
        val locale = if (tag.isBlank()) Locale.getDefault() else Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val res = ctx.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, res.displayMetrics)
    }

    /** The language tag in effect: the saved choice, else the language of [ctx]'s resources. */
    fun current(ctx: Context): String =
        LocalePrefs.read(ctx) ?: ctx.resources.configuration.locales.get(0)?.toLanguageTag().orEmpty()
}
