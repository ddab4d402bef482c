/*
 * Builds a localized month-and-year label and step-availability flags for MonthSwitcher. Stepping
 * back or forward writes the neighbouring month into the shared `monthStr` state.
 */
package sa.braritra.portal.feature.violations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Month switcher header; moves the selected month back or forward within the last 12 months. */
private class MonthSwitcherItem(
    private val month: YearMonth,
    private val locale: Locale,
    private val currentMonth: YearMonth,
    private val monthStr: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val hist = "${month.month.getDisplayName(TextStyle.FULL_STANDALONE, locale)} ${month.year}"
        // Previous is allowed while `month` is after currentMonth minus 11, so navigation spans
        // twelve months: currentMonth and the eleven before it.
        val canPrevious = month.isAfter(currentMonth.minusMonths(11))
        val canNext = month.isBefore(currentMonth)
        MonthSwitcher(
            label = hist,
            canPrevious = canPrevious,
            canNext = canNext,
            onPrevious = { monthStr.value = month.minusMonths(1).toString() },
            onNext = { monthStr.value = month.plusMonths(1).toString() },
        )
    }
}
