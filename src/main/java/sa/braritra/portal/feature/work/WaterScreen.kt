/*
 * Shows water-reading instances loaded from a WaterActor and lets the user enter first readings or
 * rechecks for them. WaterScreen reloads whenever the actor changes or tick is bumped, and each
 * form bumps tick after a confirmed save. WaterForm keeps its inputs as a JSON object keyed by
 * itemId and holds an operation key. That key is generated once per attempt and reused for status
 * checks and retries. When the actor is also a WorkActor, drafts and the pending key are restored
 * from it and saved back when the form leaves composition.
 */
package sa.braritra.portal.feature.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID
import java.util.concurrent.CancellationException
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction

@Composable
fun WaterScreen(actor: WaterActor?) {
    var data by remember { mutableStateOf<WaterList?>(null) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Incrementing this restarts the load effect below; refresh and every successful form save do
    // this.
    var tick by remember { mutableIntStateOf(0) }
    // A change of actor or tick cancels a running load and starts a new one.
    LaunchedEffect(actor, tick) {
        loading = true
        failed = false
        try {
            // With a null actor, data becomes null and the load is marked failed. A thrown
            // exception leaves data unchanged, so the previous list stays visible under the error
            // text.
            data = actor?.water()
            if (actor == null) failed = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted load is not reported as a failure.
            throw e
        } catch (_: Exception) {
            failed = true
        } finally {
            loading = false
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        JarHeader(stringResource(R.string.water_title), null)
        Text(stringResource(R.string.water_nonblocking))
        Text(stringResource(R.string.water_safety))
        SecondaryAction(stringResource(R.string.work_refresh), enabled = !loading, fillWidth = true) { tick++ }
        if (loading) CircularProgressIndicator()
        if (failed) Text(stringResource(R.string.work_load_error), color = Jar.danger)
        data?.let {
            // At most one notice is shown; serverTime and the instances still follow either way.
            if (!it.enabled) Text(stringResource(R.string.water_unconfigured))
            else if (it.instances.isEmpty()) Text(stringResource(R.string.work_empty))
            Text(it.serverTime)
            it.instances.forEach { i ->
                JarCard {
                    Text(i.title, style = MaterialTheme.typography.titleMedium)
                    Text(i.triggerLabel)
                    if (i.mandatory) Text(stringResource(R.string.water_required), color = Jar.warnText)
                    i.readings.forEach { r -> WaterReadingCard(r) }
                    // One first-entry form appears when submitting is allowed, plus one recheck
                    // form per reading flagged canRecheck.
                    if (i.canSubmit && actor != null) WaterForm(actor, i, null) { tick++ }
                    i.readings.filter { it.canRecheck }.forEach { r ->
                        if (actor != null) WaterForm(actor, i, r) { tick++ }
                    }
                }
            }
        }
        Spacer(Modifier.height(100.dp))
    }
}

@Composable
private fun WaterReadingCard(r: WaterReading) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(waterUseTitle(r.use), style = MaterialTheme.typography.titleMedium)
        // A missing bound is shown as a dash, so a reading with only a maximum renders "— – 8
        // unit".
        Text("${stringResource(R.string.water_bounds)}: ${r.min?.toString() ?: "—"} – ${r.max?.toString() ?: "—"} ${r.unit}")
        // Any state not listed, including a new server value, falls back to the unverified label.
        val label = when (r.state) {
            "RECORDED" -> R.string.water_recorded
            "OUT_OF_RANGE" -> R.string.water_out
            "NOT_MEASURED" -> R.string.water_missing
            "RECHECK_IN_RANGE" -> R.string.water_rechecked
            else -> R.string.water_unverified
        }
        Text(stringResource(label), color = if (r.state == "OUT_OF_RANGE") Jar.danger else Jar.ink)
        r.originalValue?.let { Text("${stringResource(R.string.water_original)}: $it ${r.unit}") }
        r.latestValue?.let { Text("${stringResource(R.string.water_latest)}: $it ${r.unit}") }
        r.history.forEach { Text("${it.at} · ${it.value} ${r.unit}"); Text(it.note) }
        r.notes.forEach { Text("${stringResource(R.string.water_comment)}: ${it.note ?: ""}") }
    }
}

@Composable
private fun WaterForm(
    actor: WaterActor,
    i: WaterInstance,
    recheck: WaterReading?,
    saved: () -> Unit,
) {
    // For example, instance "w1" gives "w1:first" for first entry and "w1:a9" for a recheck of
    // alert "a9". This keeps the saved state of each form separate.
    val scope = i.id + ":" + (recheck?.alertId ?: "first")
    // Without a WorkActor, drafts start empty and nothing is persisted on dispose.
    val coordinator = actor as? WorkActor
    var raw by rememberSaveable(scope) {
        mutableStateOf(coordinator?.actionDraft("water:$scope")?.quantities ?: "")
    }
    var note by rememberSaveable(scope) {
        mutableStateOf(coordinator?.actionDraft("water:$scope")?.evidence ?: "")
    }
    // A non-empty key means a send was attempted under it and has not been rejected. It locks the
    // inputs and switches the buttons to status checking.
    var key by rememberSaveable(scope) {
        mutableStateOf(coordinator?.pendingAction("water:$scope") ?: "")
    }
    var status by rememberSaveable(scope) { mutableStateOf("") }
    // Busy is not saveable, so a recreated form never starts out locked.
    var busy by remember { mutableStateOf(false) }
    val scope0 = rememberCoroutineScope()
    // A recheck form edits only the reading being rechecked; a first entry covers all readings.
    val fields = if (recheck == null) i.readings else listOf(recheck)
    // Values are re-read from the JSON draft on each recomposition; an item with no entry yields
    // "".
    val values = fields.map { readWaterDraft(raw)[it.itemId].orEmpty() }
    // Every field must normalize to a number, and a recheck also needs a non-blank note.
    val valid = values.indices.all { normalizeWaterNumber(values.getOrElse(it) { "" }) != null } &&
        (recheck == null || note.isNotBlank())
    var review by remember { mutableStateOf(false) }
    DisposableEffect(scope) {
        onDispose {
            // The draft and key are written back when the form leaves composition or its scope
            // changes. An empty key is stored as null.
            coordinator?.saveActionDraft("water:$scope", WorkActionDraft(evidence = note, quantities = raw))
            coordinator?.rememberAction("water:$scope", key.takeIf { it.isNotEmpty() })
        }
    }
    fun send(check: Boolean) {
        // This guards against a second tap launching a parallel request.
        if (busy) return
        // The key is created only once, so a retry or status check refers to the same operation as
        // the first send.
        if (key.isEmpty()) key = UUID.randomUUID().toString()
        busy = true
        scope0.launch {
            try {
                val result = when {
                    // A check asks for the outcome of the existing key instead of submitting
                    // again.
                    check -> actor.waterStatus(i.id, key)
                    // A recheck sends only the single value at index 0. checkNotNull throws if
                    // that value no longer normalizes, and the generic catch below turns that into
                    // "unknown".
                    recheck != null -> actor.waterRecheck(
                        i.id, checkNotNull(recheck.alertId),
                        WaterRecheckInput(key, checkNotNull(normalizeWaterNumber(values[0])), note.trim()),
                    )
                    else -> actor.waterSubmit(i.id, WaterInput(
                        key,
                        fields.mapIndexed { index, reading ->
                            reading.itemId to checkNotNull(normalizeWaterNumber(values[index]))
                        }.toMap(),
                    ))
                }
                // The result must be committed and must name this instance and this key. Anything
                // else is thrown rather than treated as saved.
                if (!result.committed || result.instanceId != i.id || result.operationKey != key) {
                    throw WorkReadFailure(false)
                }
                // The key is kept after a save, so inputs stay locked and the saved text replaces
                // the buttons.
                status = "saved"
                saved()
            } catch (e: CancellationException) {
                // A cancelled send has an undetermined outcome, so it is marked unknown before
                // rethrowing.
                status = "unknown"
                throw e
            } catch (_: WorkActionNotRecorded) {
                status = "not_recorded"
            } catch (_: WorkActionRejected) {
                status = "rejected"
                // Clearing the key re-enables the inputs, and the next send generates a fresh key.
                key = ""
            } catch (_: Exception) {
                status = "unknown"
            } finally {
                busy = false
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(if (recheck == null) R.string.water_enter else R.string.water_repeat), style = MaterialTheme.typography.titleMedium)
        fields.forEachIndexed { index, reading ->
            val value = values.getOrElse(index) { "" }
            OutlinedTextField(
                value = value,
                onValueChange = { raw = setWaterDraft(raw, reading.itemId, it) },
                enabled = !busy && key.isEmpty(),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("${waterUseTitle(reading.use)} · ${reading.unit}") },
            )
        }
        if (recheck != null) {
            OutlinedTextField(note, { note = it }, enabled = !busy && key.isEmpty(),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.water_comment)) })
        }
        when {
            status == "saved" -> Text(stringResource(R.string.water_saved))
            // When a key exists without a confirmed save, the outcome is unclear. Checking is
            // always offered, and resending under the same key only after a not_recorded result.
            key.isNotEmpty() -> {
                Text(stringResource(R.string.water_unknown))
                SecondaryAction(
                    stringResource(R.string.work_check_action),
                    enabled = !busy, fillWidth = true, onClick = { send(true) },
                )
                if (status == "not_recorded")
                    SecondaryAction(
                        stringResource(R.string.work_retry_same),
                        enabled = !busy,
                        fillWidth = true,
                        onClick = { send(false) },
                    )
            }
            else -> {
                if (status == "rejected")
                    Text(stringResource(R.string.work_action_rejected), color = Jar.danger)
                PrimaryAction(
                    stringResource(R.string.water_review),
                    enabled = valid && !busy, fillWidth = true, onClick = { review = true },
                )
                // Cancel clears the inputs but leaves any key, so a pending operation can still be
                // checked.
                SecondaryAction(stringResource(R.string.work_cancel), fillWidth = true) { raw = ""; note = "" }
            }
        }
        if (busy) CircularProgressIndicator()
    }
    // Submission goes through this confirmation dialog; only its confirm button calls send(false).
    if (review) {
        AlertDialog(
            onDismissRequest = { review = false }, containerColor = Jar.card,
            tonalElevation = 0.dp,
            title = { Text(stringResource(R.string.water_review)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The raw use code is shown here rather than the localized title used in the
                    // fields.
                    fields.forEachIndexed { index, r -> Text("${r.use}: ${values.getOrElse(index) { "" }} ${r.unit}") }
                    Text(note)
                    Text(stringResource(R.string.water_safety))
                }
            },
            confirmButton = { PrimaryAction(stringResource(R.string.work_send), fillWidth = true) { review = false; send(false) } },
            dismissButton = { SecondaryAction(stringResource(R.string.work_cancel), fillWidth = true) { review = false } },
        )
    }
}

/**
 * Converts Arabic-Indic and Extended Arabic-Indic digits and the Arabic decimal separator to ASCII
 * after trimming. It accepts unsigned decimals with at most six fraction digits. The result is the
 * normalized text, not the parsed double: " ١٢٫٥ " becomes "12.5", while "1.", "-3" and "1e3" give
 * null.
 */
internal fun normalizeWaterNumber(raw: String): String? {
    val map = mapOf('٠' to '0', '١' to '1', '٢' to '2', '٣' to '3', '٤' to '4', '٥' to '5',
        '٦' to '6', '٧' to '7', '٨' to '8', '٩' to '9', '۰' to '0', '۱' to '1', '۲' to '2',
        '۳' to '3', '۴' to '4', '۵' to '5', '۶' to '6', '۷' to '7', '۸' to '8', '۹' to '9',
        '٫' to '.')
    val text = raw.trim().map { map[it] ?: it }.joinToString("")
    // The finiteness check rejects digit strings long enough to parse to Infinity.
    return text.takeIf { it.matches(Regex("[0-9]+(\\.[0-9]{1,6})?")) }
        ?.toDoubleOrNull()?.takeIf { it.isFinite() }
        ?.let { text }
}

/**
 * Any parse failure, including an empty string, a non-object or a nested value, yields an empty
 * map. That makes a blank draft read as no entries.
 */
internal fun readWaterDraft(raw: String): Map<String, String> = runCatching {
    Json.parseToJsonElement(raw).jsonObject.mapValues { it.value.jsonPrimitive.content }
}.getOrDefault(emptyMap())

/**
 * Overwrites one entry and keeps the rest, so ("", "t1", "7") gives {"t1":"7"}.
 */
internal fun setWaterDraft(raw: String, itemId: String, value: String): String =
    JsonObject((readWaterDraft(raw) + (itemId to value)).mapValues { JsonPrimitive(it.value) }).toString()

/**
 * Codes without a mapping are shown exactly as received.
 */
@Composable
private fun waterUseTitle(use: String): String = when (use) {
    "DAILY" -> stringResource(R.string.water_daily)
    "ESPRESSO" -> stringResource(R.string.water_espresso)
    "V60" -> "V60"
    else -> use
}
