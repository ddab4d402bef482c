package sa.braritra.portal.feature.work

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction

@Composable
@OptIn(ExperimentalUuidApi::class)
@Suppress("CyclomaticComplexMethod", "LongMethod")
private fun WorkActionForm(
    actor: WorkActor,
    id: String,
    version: String?,
    receipt: WorkReceipt?,
    refresh: () -> Unit,
    comment: Boolean = false,
    updateStatus: String? = null,
    withdrawing: Boolean = false,
) {
    // Order matters here: comment wins over updateStatus, and a receipt only yields
    // RECEIPT_CONFIRM when neither is set.
    val kind =
        when {
            comment -> "TASK_COMMENT"
            updateStatus != null -> "TASK_STATUS"
            receipt == null -> "TASK_COMPLETE"
            else -> "RECEIPT_CONFIRM"
        }
    // This key ties drafts and the pending operation id to one task, version, action kind and
    // target status, so changing any of them starts a fresh form. For example, id "42", version
    // "3" and status "DONE" give "42:3:TASK_STATUS:DONE".
    val actionScope = "$id:${version ?: receipt?.version}:$kind:${updateStatus.orEmpty()}"
    val evidence =
        rememberSaveable(actionScope) {
            mutableStateOf(actor.actionDraft(actionScope)?.evidence.orEmpty())
        }
    val draftQuantities =
        rememberSaveable(actionScope) {
            mutableStateOf(
                actor.actionDraft(actionScope)?.quantities
                    ?: receipt?.expected.orEmpty().joinToString("|") { it.quantity },
            )
        }
    val operation = rememberSaveable(actionScope) {
        mutableStateOf(actor.pendingAction(actionScope).orEmpty())
    }
    // Keyed by id rather than actionScope, so the last outcome survives a version or kind change
    // for the same task.
    val outcome = rememberSaveable(id) { mutableStateOf("") }
    // Not saveable, so a recreated screen never starts in the running state.
    val running = remember { mutableStateOf(false) }
    val reviewing = remember { mutableStateOf(false) }
    // Keeps unsent input as a draft when the form leaves composition.
    DisposableEffect(actionScope) {
        onDispose {
            // Once the outcome is "saved", the draft is not written back on dispose.
            if (outcome.value != "saved") {
                actor.saveActionDraft(actionScope, evidence.value, draftQuantities.value)
            }
        }
    }
    val actionScopeScope = rememberCoroutineScope()
    // Quantities are held as one "|"-joined string, one entry per expected line; "2|5" becomes
    // ["2", "5"].
    val lines = draftQuantities.value.split("|")
    val enabled =
        evidence.value.isNotBlank() &&
            evidence.value.length <= 2000 &&
            (
                receipt == null ||
                    (
                        lines.size == receipt.expected.size &&
                            lines.all { normalizeWorkQuantity(it) != null }
                    )
            )
    fun run(check: Boolean) {
        // This throws before running is set if both comment and updateStatus are given.
        check(!comment || updateStatus == null)
        running.value = true
        actionScopeScope.launch {
            val scoped = applyWorkActionFormRunScope(actionScope, operation, actor)
            // A stored operation id is reused so a retry or check refers to the same request. A
            // new UUID is made only when none is pending.
            val operationValue = scoped.ifEmpty { Uuid.random().toString() }
            operation.value = operationValue
            if (scoped.isEmpty()) {
                // The id is recorded before the request is sent, so a lost response can still be
                // checked after the screen is recreated.
                actor.rememberAction(actionScope, operationValue)
                outcome.value = ""
            }
            val response =
                runCatching {
                    workActionFormRunResponse(comment, updateStatus, check, actor, id, version, receipt, evidence, lines, operationValue)
                }
            running.value = false
            response.onSuccess {
                actor.finishAction(actionScope)
                operation.value = ""
                evidence.value = ""
                // After success, quantities go back to the expected defaults, not to empty.
                draftQuantities.value = receipt?.expected?.joinToString("|") { line -> line.quantity } ?: ""
                outcome.value = ""
            }.onFailure {
                val unresolved = unresolvedWorkActionMessage(it)
                val message =
                    if (unresolved == null) {
                        outcome.value = "rejected"
                        it
                    } else {
                        // An unresolved failure keeps the operation id, so the form shows check
                        // and retry instead of a fresh submit.
                        operation.value = operationValue
                        unresolved
                    }
                workActionFormRunOutcome(message, outcome)
            }
        }
    }
    JarCard {
        // Edits are dropped while an operation is pending, so the text shown matches the request
        // being checked or retried.
        OutlinedTextField(evidence.value, { if (operation.value.isEmpty()) evidence.value = it }, enabled = operation.value.isEmpty() && !running.value, modifier = Modifier.fillMaxWidth(), label = {
            Text(
                stringResource(
                    when {
                        updateStatus != null -> R.string.work_status_note_required
                        comment -> R.string.work_comment
                        else -> R.string.work_evidence
                    },
                ),
            )
        })
        receipt?.expected.orEmpty().forEachIndexed { index, line ->
            OutlinedTextField(lines.getOrNull(index) ?: "", {
                val next = lines.toMutableList()
                next[index] = it
                draftQuantities.value = next.joinToString("|")
            }, enabled = operation.value.isEmpty() && !running.value, modifier = Modifier.fillMaxWidth(), label = { workLineLabel(line) })
        }
        if (receipt != null && lines.any { normalizeWorkQuantity(it) == null }) Text(
            stringResource(R.string.work_quantity_invalid),
            color = Jar.danger,
        )
        Text(
            stringResource(
                when {
                    withdrawing -> R.string.work_withdraw_hint
                    receipt != null -> R.string.work_action_review
                    comment || updateStatus != null -> R.string.work_followup_review
                    else -> R.string.work_completion_hint
                },
            ),
        )
        if (outcome.value == "rejected") Text(stringResource(R.string.work_action_rejected), color = Jar.danger)
        if (outcome.value == "saved") {
            Text(stringResource(R.string.work_action_sent))
            SecondaryAction(stringResource(R.string.work_refresh), onClick = refresh)
        } else if (operation.value.isNotEmpty()) {
            Text(stringResource(R.string.work_action_unknown))
            SourceValue(operation.value)
            // Resending with the same id is offered only after a "not_recorded" outcome. Checking
            // is always offered.
            if (outcome.value == "not_recorded") SecondaryAction(stringResource(R.string.work_retry_same), enabled = !running.value) { run(false) }
            SecondaryAction(stringResource(R.string.work_check_action), enabled = !running.value) { run(true) }
        } else {
            PrimaryAction(
                stringResource(
                    when {
                        comment -> R.string.work_send_comment
                        updateStatus != null -> if (withdrawing) R.string.work_withdraw_review else R.string.work_update_status
                        receipt == null -> R.string.work_submit_completion
                        else -> R.string.work_confirm_receipt
                    },
                ),
                enabled = enabled && !running.value,
            ) { reviewing.value = true }
            // Cancel only clears the input. It keeps the saved draft and the pending operation.
            SecondaryAction(stringResource(R.string.work_cancel)) {
                evidence.value = ""
                draftQuantities.value = receipt?.expected?.joinToString("|") { it.quantity } ?: ""
            }
        }
        if (running.value) CircularProgressIndicator()
    }
    if (reviewing.value) AlertDialog(onDismissRequest = { reviewing.value = false }, confirmButton = { PrimaryAction(stringResource(R.string.work_send)) { reviewing.value = false; run(false) } }, dismissButton = { SecondaryAction(stringResource(R.string.work_cancel)) { reviewing.value = false } }, title = {
        Text(stringResource(R.string.work_act_send))},
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(evidence.value)
                receipt?.expected.orEmpty().forEachIndexed { index, line ->
                    Text("${line.label}: ${lines[index]} ${line.unit}")
                }
                Text(
                    stringResource(
                        when {
                            withdrawing -> R.string.work_withdraw_hint
                            receipt != null -> R.string.work_action_review
                            comment || updateStatus != null -> R.string.work_followup_review
                            else -> R.string.work_completion_hint
                        },
                    ),
                )
            }
        },
        containerColor = Jar.card,
        titleContentColor = Jar.ink,
        textContentColor = Jar.ink,
        tonalElevation = 0.dp,
    )
}
