package sa.braritra.portal.feature.violations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.AppContainer
import sa.braritra.portal.data.model.ViolationDto

/** The amber of late days and excuses waiting for the management. */
internal val vioAmber = Color(0xFFD98A1E)

@Composable
internal fun vioContainer(): AppContainer = (LocalContext.current.applicationContext as JarPortalApp).container

/** The wall clock when the screen was opened; windows and countdowns are judged against it. */
@Composable
internal fun rememberNowMillis(): Long = remember { System.currentTimeMillis() }

@Composable
internal fun uiLocale(): Locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()

/** The date of "2026-05-01" or of an ISO timestamp; null when it can't be read. */
internal fun parseDate(s: String?): LocalDate? = s?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

internal fun parseInstant(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** The excuse form is open: the violation may be excused, is still only notified, and its deadline is ahead. */
internal fun isWindowOpen(v: ViolationDto, now: Long): Boolean =
    v.canExcuse && v.status == VioStatus.NOTIFIED && (parseInstant(v.excuseDeadline)?.toEpochMilli() ?: 0L) > now

internal fun remainingMillis(v: ViolationDto, now: Long): Long =
    ((parseInstant(v.excuseDeadline)?.toEpochMilli() ?: now) - now).coerceAtLeast(0L)

/** "1d 4h", "3h 20m" or "12m". */
@Composable
internal fun durationText(ms: Long): String {
    val minutes = ms / 60_000
    val days = minutes / (24 * 60)
    val hours = minutes / 60 % 24
    return when {
        days > 0 -> stringResource(R.string.vio_dur_dh, days.toInt(), hours.toInt())
        hours > 0 -> stringResource(R.string.vio_dur_hm, hours.toInt(), (minutes % 60).toInt())
        else -> stringResource(R.string.vio_dur_m, minutes.toInt())
    }
}

internal fun monthLabel(month: YearMonth, locale: Locale): String =
    "${month.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)} ${month.year}"
