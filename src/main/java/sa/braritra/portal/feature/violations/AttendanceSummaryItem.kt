/*
 * Renders one lazy-list row of four attendance metrics (present, late, absent, incidents) from a
 * shared, nullable attendance-history state. While that state holds null, all four metrics receive
 * null, so the row cannot mix loaded and unloaded figures.
 */
package sa.braritra.portal.feature.violations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.data.model.AttendanceHistoryResponse

/** Summary metrics row. */
private class AttendanceSummaryItem(
    private val historyState: MutableState<AttendanceHistoryResponse?>,
    private val incidents: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Null-safe read: `s` is null both when no history is loaded and when the response has no
        // summary.
        val s = historyState.value?.summary
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each metric takes weight 1f, so the four split the width left after the 8.dp gaps
            // equally.
            Metric(s?.present, stringResource(R.string.log_present), Jar.ink, Modifier.weight(1f))
            Metric(s?.late, stringResource(R.string.log_late), Jar.warnText, Modifier.weight(1f))
            Metric(s?.absent, stringResource(R.string.log_absent), Jar.ink, Modifier.weight(1f))
            // `incidents` is passed only once history has loaded, so it stays null together with
            // the summary fields.
            Metric(
                if (historyState.value != null) incidents else null,
                stringResource(R.string.log_incidents),
                Jar.dangerText,
                Modifier.weight(1f),
            )
        }
    }
}
