package sa.braritra.portal.feature.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.SecondaryAction

@Composable
fun WorkReceiptScreen(reader: WorkReader, id: String) {
    // Keyed by id so switching receipts drops the previous snapshot at once.
    var data by remember(id) { mutableStateOf<WorkReceipt?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // Survives configuration changes but resets when the id changes.
    var savedReceipt by rememberSaveable(id) { mutableStateOf(false) }
    // Bumping tick reruns the load without changing id.
    LaunchedEffect(reader, id, tick) {
        // Old receipt and error are cleared before each load so a refresh never shows stale data;
        // cancellation is rethrown so a restarted effect does not record it as an error.
        loading = true; error = null; data = null
        // Only a read-only snapshot of the requested receipt is accepted.
        try { val receipt = reader.receipt(id); if (receipt.id != id || !receipt.readOnly) throw WorkReadFailure(false); data = receipt } catch (c: kotlinx.coroutines.CancellationException) { throw c } catch (t: Exception) { error = t } finally { loading = false }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp)) {
        Text(stringResource(sa.braritra.portal.R.string.work_readonly))
        SecondaryAction(stringResource(sa.braritra.portal.R.string.work_refresh), enabled = !loading, refresh = true, onClick = { tick += 1 })
        if (loading) CircularProgressIndicator()
        // Only a WorkReadFailure flagged unavailable shows the unavailable text; every other
        // error, including the id or read-only rejection above, shows the generic load error.
        error?.let { Text(if ((it as? WorkReadFailure)?.unavailable == true) stringResource(sa.braritra.portal.R.string.work_unavailable) else stringResource(sa.braritra.portal.R.string.work_load_error)) }
        if (savedReceipt) Text(stringResource(sa.braritra.portal.R.string.work_action_sent))
        data?.let { receipt ->
            Text(receipt.title, style = MaterialTheme.typography.titleLarge); Text(status(receipt.status)); Text(stringResource(sa.braritra.portal.R.string.work_snapshot)); SourceValue(workRiyadhTime(receipt.serverTime))
            Text(stringResource(sa.braritra.portal.R.string.work_source)); SourceValue("${receipt.sourceKind} / ${receipt.sourceRef ?: "—"}"); Text(stringResource(sa.braritra.portal.R.string.work_source_unverified))
            // Received rows match on both key and unit; the first match wins, and a line with no
            // match shows only the expected quantity.
            receipt.expected.forEach { line ->
                JarCard { Text(line.label); Text(stringResource(sa.braritra.portal.R.string.work_expected)); SourceValue("${line.quantity} ${line.unit}"); receipt.received?.lines?.firstOrNull { it.key == line.key && it.unit == line.unit }?.let { row ->
                    Text(stringResource(sa.braritra.portal.R.string.work_actual_received)); SourceValue("${row.receivedQuantity} ${row.unit}")
                    Text(stringResource(sa.braritra.portal.R.string.work_difference)); SourceValue("${row.difference} ${row.unit}")
                } }
            }
            receipt.received?.let { received -> Text(stringResource(sa.braritra.portal.R.string.work_received_at)); SourceValue(received.receivedAt); if (received.discrepancy == "MISMATCH") Text(stringResource(sa.braritra.portal.R.string.work_discrepancy_recorded), color = Jar.warnText) }
            if (receipt.status == "CONFIRMED" && receipt.received == null) Text(stringResource(sa.braritra.portal.R.string.work_received_unavailable))
            // The form appears only when the reader can also act; success marks the receipt sent
            // and reloads it.
            if (receipt.canConfirm && reader is WorkActor) WorkActionForm(reader, receipt.id, null, receipt, { savedReceipt = true; tick += 1 })
            else if (receipt.status == "PENDING") Text(stringResource(sa.braritra.portal.R.string.work_actions_unavailable))
        }
        Spacer(Modifier.height(100.dp))
    }
}
