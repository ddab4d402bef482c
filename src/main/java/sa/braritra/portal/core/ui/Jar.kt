/*
 * Fixed light palette as ARGB colours. The shared components use it directly, and it is also
 * mapped into a Material 3 light scheme so that stock Material widgets take the same greens and
 * neutrals.
 */
package sa.braritra.portal.core.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** The app's colours: warm ground, olive and sage greens, and the tones of its pills. */
object Jar {
    val ground = Color(0xFFF6F3EC)
    val card = Color(0xFFFFFFFF)
    val field = Color(0xFFF0EDE4)
    val line = Color(0xFFE2DDD0)
    val ink = Color(0xFF1F2A24)
    val muted = Color(0xFF6B716C)
    val olive = Color(0xFF3E5641)
    val sage = Color(0xFF7FA386)
    val sageSoft = Color(0xFFE4EEE5)
    val sageText = Color(0xFF2F5E3A)
    val good = Color(0xFF2E7D4F)
    val danger = Color(0xFFC0392B)
    val dangerText = Color(0xFF8E1F14)
    val warnBg = Color(0xFFFFF1D6)
    val warnText = Color(0xFF8A5300)

    /**
     * Any role not named here keeps the lightColorScheme default.
     */
    val colorScheme: ColorScheme = lightColorScheme(
        primary = olive,
        onPrimary = Color.White,
        secondary = sage,
        onSecondary = ink,
        background = ground,
        onBackground = ink,
        surface = card,
        onSurface = ink,
        surfaceVariant = field,
        onSurfaceVariant = muted,
        outline = line,
        error = danger,
    )
}

/** The colour of a [Pill]. */
enum class Tone { Good, Warn, Danger, Neutral }
