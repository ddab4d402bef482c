/*
 * Shows an error prompt whose retry increments a shared reload counter, for example from 0 to 1.
 */
package sa.braritra.portal.feature.violations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun AttendanceLogRetryItem(reloadKey: MutableState<Int>) {
    ErrorRetry(onRetry = { reloadKey.value = reloadKey.value + 1 })
}
