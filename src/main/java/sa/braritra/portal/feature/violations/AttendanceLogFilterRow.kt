/*
 * Renders two chips that switch a shared incidentsOnly flag between the full log and incidents
 * only.
 */
package sa.braritra.portal.feature.violations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sa.braritra.portal.R

@Composable
private fun AttendanceLogFilterRow(incidentsOnly: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Selected while the flag is false; clicking writes false, which the empty-item message
        // also reads, so both views update together.
        FilterChip(
            label = stringResource(R.string.log_filter_all),
            selected = !incidentsOnly.value,
            onClick = { incidentsOnly.value = false },
        )
        // Exactly one chip shows as selected at any time, because both derive selection from the
        // same boolean, one of them negated.
        FilterChip(
            label = stringResource(R.string.log_filter_incidents),
            selected = incidentsOnly.value,
            onClick = { incidentsOnly.value = true },
        )
    }
}
