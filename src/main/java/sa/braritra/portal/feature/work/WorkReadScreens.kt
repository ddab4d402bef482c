package sa.braritra.portal.feature.work

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import sa.braritra.portal.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Renders the value left-to-right regardless of the surrounding layout direction.
@Composable
private fun SourceValue(value: String) = CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    // Both are forced: the provider only lays out the box left-to-right, while TextDirection.Ltr
    // keeps mixed digits and punctuation in source order inside right-to-left screens.
    Text(value, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
}

// Formats an ISO instant in Riyadh local time; returns the input unchanged if it can't be parsed.
fun workRiyadhTime(raw: String): String =
    runCatching {
        // Locale.ROOT keeps digits and output independent of device language. Input needs an
        // offset or Z, else the raw string shows; a UTC 21:30 shows as 00:30 the next day.
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
            .withZone(ZoneId.of("Asia/Riyadh"))
            .format(Instant.parse(raw))
    }.getOrDefault(raw)

/**
 * Any unmatched kind, including different casing, gets the comment label.
 */
@Composable private fun eventLabel(kind: String): String = stringResource(when (kind) {
    "STATUS" -> R.string.work_event_STATUS
    "ASSIGN" -> R.string.work_event_ASSIGN
    "APPROVAL" -> R.string.work_event_APPROVAL
    "CREATED" -> R.string.work_event_CREATED
    else -> R.string.work_event_COMMENT
})

/**
 * Unmatched codes display as received instead of being hidden.
 */
@Composable private fun status(raw: String): String = when (raw) {
    "OPEN" -> stringResource(R.string.work_OPEN)
    "IN_PROGRESS" -> stringResource(R.string.work_IN_PROGRESS)
    "DONE" -> stringResource(R.string.work_DONE)
    "CANCELLED" -> stringResource(R.string.work_CANCELLED)
    "PENDING" -> stringResource(R.string.work_PENDING)
    "APPROVED" -> stringResource(R.string.work_APPROVED)
    "REJECTED" -> stringResource(R.string.work_REJECTED)
    "NOT_REQUIRED" -> stringResource(R.string.work_NOT_REQUIRED)
    "CONFIRMED" -> stringResource(R.string.work_CONFIRMED)
    "BLOCKED" -> stringResource(R.string.work_BLOCKED)
    else -> raw
}
