/*
 * Shows a centered, muted placeholder when the attendance log has nothing to list, with wording
 * chosen from the incidents-only filter flag.
 */
package sa.braritra.portal.feature.violations

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar

@Composable
private fun AttendanceLogEmptyItem(incidentsOnly: MutableState<Boolean>) {
    // Reading incidentsOnly.value here ties this text to the shared flag, so toggling the filter
    // swaps in the incidents-specific empty message.
    Text(
        text = stringResource(
            if (incidentsOnly.value) R.string.log_empty_incidents else R.string.log_empty
        ),
        color = Jar.muted,
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        textAlign = TextAlign.Center,
    )
}
