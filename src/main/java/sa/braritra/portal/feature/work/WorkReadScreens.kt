/*
 * Shows read-only work snapshots (a task list, a receipt list, one task's details or one receipt)
 * loaded through a WorkReader. When that reader is also a WorkActor, it attaches forms for
 * commenting, changing status, submitting completion or confirming a receipt. Each screen keeps a
 * counter as a LaunchedEffect key, so bumping it reloads the snapshot from scratch. WorkActionForm
 * keys its draft, operation id and outcome on an action scope string and hands sending to
 * runWorkAction. runWorkAction stores an operation id before the request, so an uncertain result
 * can be checked or resent under the same id.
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
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction

// Renders the value left-to-right regardless of the surrounding layout direction.
@Composable
private fun SourceValue(value: String) = CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    // The Ltr layout direction alone does not reorder bidirectional text, so the style also forces
    // the paragraph direction; values such as a timestamp or "3 kg" keep their order in a
    // right-to-left locale.
    Text(value, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
}

// Formats an ISO instant in Riyadh local time; returns the input unchanged if it can't be parsed.
fun workRiyadhTime(raw: String): String =
    runCatching {
        // Locale.ROOT keeps the pattern's digits and separators fixed whatever the device locale
        // is. Instant.parse needs an ISO-8601 instant string, and anything else throws into the
        // fallback. Example: a UTC instant at 09:30 prints as 12:30, since Riyadh is UTC+3.
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
            .withZone(ZoneId.of("Asia/Riyadh"))
            .format(Instant.parse(raw))
    }.getOrDefault(raw)

/**
 * Any kind not listed, including an unknown one, gets the comment label.
 */
@Composable private fun eventLabel(kind: String): String = stringResource(when (kind) {
    "STATUS" -> R.string.work_event_STATUS
    "ASSIGN" -> R.string.work_event_ASSIGN
    "APPROVAL" -> R.string.work_event_APPROVAL
    "CREATED" -> R.string.work_event_CREATED
    else -> R.string.work_event_COMMENT
})

/**
 * Unknown codes fall through as the raw string, so a new server status still shows as text.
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

// The work list screen: the lifecycle-driven push check, the remembered state,
// the background load of tasks, receipts or details, and the rendering of each
// item with its actions and history.
@Composable
fun WorkListScreen(
	reader: WorkReader,
	receiving: Boolean,
	taskId: String? = null,
	onTask: (String) -> Unit,
	onReceipt: (String) -> Unit,
) {
	val context = LocalContext.current
	val lifecycleOwner = LocalLifecycleOwner.current
	// This is read once on first composition and re-read on every resume, so turning notifications
	// on in system settings and returning clears the warning.
	var pushEnabled by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
	// Keyed on owner and context, so a new owner re-registers the observer; onDispose removes it
	// so a disposed screen stops receiving events.
	DisposableEffect(lifecycleOwner, context) {
		val observer = LifecycleEventObserver { _, event ->
			if (event == Lifecycle.Event.ON_RESUME) {
				pushEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
			}
		}
		lifecycleOwner.lifecycle.addObserver(observer)
		onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
	}
	// Incrementing this is the only way to reload with unchanged inputs; the refresh button and
	// the action forms' success callbacks both bump it.
	var refresh by remember { mutableIntStateOf(0) }
	// Keyed on receiving, so switching between tasks and receipts drops the old list during
	// composition, before the effect runs.
	var data by remember(receiving) { mutableStateOf<WorkList?>(null) }
	var loading by remember { mutableStateOf(true) }
	var error by remember { mutableStateOf<Throwable?>(null) }
	// Any key change cancels the running load and starts a new one. Clearing data and error first
	// means a stale list or message never shows beside the spinner.
	LaunchedEffect(reader, receiving, taskId, refresh) {
		loading = true
		error = null
		data = null
		try {
			// taskId wins over receiving here, so a details request always loads the single task.
			val value = when {
				taskId != null -> reader.task(taskId)
				receiving -> reader.receipts()
				else -> reader.tasks()
			}
			// Only read-only snapshots are shown here.
			if (!value.readOnly) throw WorkReadFailure(false)
			data = value
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			error = e
		} finally {
			loading = false
		}
	}
	Column(
		Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
		verticalArrangement = Arrangement.spacedBy(12.dp),
	) {
		// The title tests receiving before taskId, the reverse of the load order above.
		Text(
			stringResource(
				if (receiving) R.string.work_show_receipts else if (taskId != null) R.string.work_task_details_title else R.string.work_show_tasks
			),
			style = MaterialTheme.typography.titleLarge,
		)
		if (!pushEnabled) {
			Text(
				stringResource(R.string.work_push_disabled),
				color = Jar.warnText,
			)
		}
		Text(stringResource(if (receiving) R.string.work_readonly else R.string.work_task_context))
		// The button is disabled while loading, so presses cannot restart the load over and over.
		SecondaryAction(
			text = stringResource(R.string.work_refresh),
			onClick = { refresh++ },
			enabled = !loading,
			compact = true,
		)
		if (loading) {
			CircularProgressIndicator()
		}
		// Copied to a local so the smart cast to WorkReadFailure works on the delegated state.
		val failed = error
		if (failed != null) {
			Text(
				stringResource(if (failed is WorkReadFailure && failed.unavailable) R.string.work_unavailable else R.string.work_load_error),
				color = Jar.danger,
			)
		}
		// Local copy for the same smart-cast reason.
		val result = data
		if (result != null) {
			Text(stringResource(R.string.work_snapshot))
			SourceValue(workRiyadhTime(result.serverTime))
			if (result.limited) Text(stringResource(R.string.work_limited))
			if (result.items.isEmpty()) Text(stringResource(R.string.work_empty))
			result.items.forEach { item ->
				JarCard(onClick = if (taskId == null) ({ if (receiving) onReceipt(item.id) else onTask(item.id) }) else null) {
					Text(item.title, style = MaterialTheme.typography.titleMedium)
					if (taskId != null) {
						item.description?.let { Text(it) }
					}
					Text("${stringResource(R.string.work_status)}: ${status(item.status)}")
					item.approval?.let { approval ->
						val approvalLabel = if (approval == "PENDING") {
							stringResource(R.string.work_pending_owner)
						} else {
							status(approval)
						}
						Text("${stringResource(R.string.work_approval)}: $approvalLabel")
					}
					item.dueAt?.let { due ->
						val displayDue = runCatching {
							DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
								.withZone(ZoneId.of("Asia/Riyadh")).format(Instant.parse(due))
						}.getOrDefault(due)
						Text(stringResource(R.string.work_due))
						SourceValue(displayDue)
					}
					// The responsible person is shown for tasks only, with an unknown label when
					// assigneeName is null.
					if (!receiving) {
						Text(
							"${stringResource(R.string.work_responsible)}: " +
								(item.assigneeName ?: stringResource(R.string.work_responsible_unknown))
						)
					}
					if (item.overdue) {
						Text(
							stringResource(R.string.work_overdue),
							color = Jar.danger,
						)
					}
					// The blocker note appears only on the details view of a BLOCKED task.
					if (taskId != null && item.status == "BLOCKED") {
						Text(stringResource(R.string.work_blocker))
						Text(
							item.blockerNote ?: stringResource(R.string.work_blocker_unknown),
						)
					}
					if (item.completionPendingReview) {
						Text(stringResource(R.string.work_completion_review))
					}
					// The explicit details button is only for the task list; receipt cards open
					// through the card click.
					if (!receiving && taskId == null) {
						SecondaryAction(
							text = stringResource(R.string.work_details),
							onClick = { onTask(item.id) },
							compact = true,
						)
					}
					if (taskId != null) {
						if (item.approval == "PENDING") {
							Text(stringResource(R.string.work_pending_explanation))
						}
						if (!item.actionsEnabled) {
							Text(stringResource(R.string.work_actions_unavailable))
						}
						Text(stringResource(R.string.work_activity), style = MaterialTheme.typography.titleMedium)
						if (item.history.isEmpty()) {
							Text(stringResource(R.string.work_no_activity))
						}
						// Saved per item id, so it survives rotation. Collapsed shows the first 3
						// events and expanded shows up to 50. Example: with 60 events it shows 3,
						// then 50.
						var expanded by rememberSaveable(item.id) { mutableStateOf(false) }
						(if (expanded) item.history.take(50) else item.history.take(3)).forEach { event ->
							JarCard {
								Text("${eventLabel(event.kind)} · ${event.userName}")
								SourceValue(workRiyadhTime(event.createdAt))
								event.toValue?.let { Text("${event.fromValue?.let { from -> status(from) } ?: "—"} → ${status(it)}") }
								event.note?.let { Text(it) }
							}
						}
						// The toggle appears only when there is something to expand.
						if (item.history.size > 3) {
							SecondaryAction(
								text = stringResource(if (expanded) R.string.work_hide_history else R.string.work_show_history),
								onClick = { expanded = !expanded },
								compact = true,
							)
						}
						if (item.historyLimited) {
							Text(stringResource(R.string.work_history_limited))
						}
						// Null means comment mode. Keying on actionVersion resets a chosen status
						// once a successful change brings a new version.
						var nextStatus by rememberSaveable(item.id, item.actionVersion) { mutableStateOf<String?>(null) }
						// The comment form is hidden while a status is chosen, so this block shows
						// at most one form. Only a reader that is also a WorkActor gets forms.
						if (nextStatus == null && item.canComment && item.actionVersion != null && reader is WorkActor) {
							// Positional arguments: receipt null, the reload callback, then
							// comment = true, which gives the kind TASK_COMMENT.
							WorkActionForm(reader, item.id, item.actionVersion, null, { refresh++ }, true)
						}
						if (item.allowedStatuses.isNotEmpty() && item.actionVersion != null && reader is WorkActor) {
							// One button per allowed status; while completion awaits review, the
							// wording is withdrawal instead of update.
							item.allowedStatuses.forEach { value ->
								SecondaryAction(
									text = "${stringResource(if (item.completionPendingReview) R.string.work_withdraw_to else R.string.work_update_status)}: ${status(value)}",
									onClick = { nextStatus = value },
									compact = true,
								)
							}
							nextStatus?.let { pendingStatus ->
								Text(status(pendingStatus))
								// On success the status choice is cleared, so the comment form
								// comes back, and the details reload.
								WorkActionForm(reader, item.id, item.actionVersion, null, {
									nextStatus = null; refresh++
								}, updateStatus = pendingStatus, withdrawing = item.completionPendingReview)
								SecondaryAction(
									text = stringResource(R.string.work_back_comment),
									onClick = { nextStatus = null },
									compact = true,
								)
							}
						}
					}
					// With no comment flag, no status and no receipt, this form gets the kind
					// TASK_COMPLETE.
					if (taskId != null && item.canSubmitCompletion && reader is WorkActor && item.actionVersion != null) {
						WorkActionForm(reader, item.id, item.actionVersion, null, { refresh++ })
					}
					if (receiving) {
						Text(stringResource(R.string.work_details), color = Jar.olive)
					}
				}
			}
		}
		Spacer(Modifier.height(100.dp))
	}
}

/**
 * Loads one receipt by id and shows expected lines against received quantities, plus a confirm
 * form when allowed.
 */
@Composable
fun WorkReceiptScreen(reader: WorkReader, id: String) {
    // Keyed on id, so opening another receipt never shows the previous one while loading.
    var data by remember(id) { mutableStateOf<WorkReceipt?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // Saved per id, so the sent notice survives rotation and the reload that follows a confirm.
    var savedReceipt by rememberSaveable(id) { mutableStateOf(false) }
    // tick plays the same role as refresh in WorkListScreen: bumping it reloads the receipt.
    LaunchedEffect(reader, id, tick) {
        loading = true; error = null; data = null
        // Only a read-only snapshot of the requested receipt is accepted.
        try { val receipt = reader.receipt(id); if (receipt.id != id || !receipt.readOnly) throw WorkReadFailure(false); data = receipt } catch (c: kotlinx.coroutines.CancellationException) { throw c } catch (t: Exception) { error = t } finally { loading = false }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp)) {
        Text(stringResource(sa.braritra.portal.R.string.work_readonly))
        SecondaryAction(stringResource(sa.braritra.portal.R.string.work_refresh), enabled = !loading, refresh = true, onClick = { tick += 1 })
        if (loading) CircularProgressIndicator()
        // The safe cast makes every failure other than an unavailable WorkReadFailure show the
        // generic load error.
        error?.let { Text(if ((it as? WorkReadFailure)?.unavailable == true) stringResource(sa.braritra.portal.R.string.work_unavailable) else stringResource(sa.braritra.portal.R.string.work_load_error)) }
        if (savedReceipt) Text(stringResource(sa.braritra.portal.R.string.work_action_sent))
        data?.let { receipt ->
            Text(receipt.title, style = MaterialTheme.typography.titleLarge); Text(status(receipt.status)); Text(stringResource(sa.braritra.portal.R.string.work_snapshot)); SourceValue(workRiyadhTime(receipt.serverTime))
            Text(stringResource(sa.braritra.portal.R.string.work_source)); SourceValue("${receipt.sourceKind} / ${receipt.sourceRef ?: "—"}"); Text(stringResource(sa.braritra.portal.R.string.work_source_unverified))
            // Received rows are matched on both key and unit. A row with the same key but a
            // different unit is not shown, and with no match only the expected quantity appears.
            receipt.expected.forEach { line ->
                JarCard { Text(line.label); Text(stringResource(sa.braritra.portal.R.string.work_expected)); SourceValue("${line.quantity} ${line.unit}"); receipt.received?.lines?.firstOrNull { it.key == line.key && it.unit == line.unit }?.let { row ->
                    Text(stringResource(sa.braritra.portal.R.string.work_actual_received)); SourceValue("${row.receivedQuantity} ${row.unit}")
                    Text(stringResource(sa.braritra.portal.R.string.work_difference)); SourceValue("${row.difference} ${row.unit}")
                } }
            }
            // receivedAt is shown as sent, without Riyadh conversion. Only the discrepancy value
            // "MISMATCH" adds the warning.
            receipt.received?.let { received -> Text(stringResource(sa.braritra.portal.R.string.work_received_at)); SourceValue(received.receivedAt); if (received.discrepancy == "MISMATCH") Text(stringResource(sa.braritra.portal.R.string.work_discrepancy_recorded), color = Jar.warnText) }
            if (receipt.status == "CONFIRMED" && receipt.received == null) Text(stringResource(sa.braritra.portal.R.string.work_received_unavailable))
            // A null version makes the action scope use receipt.version. Success marks the receipt
            // as sent and reloads it.
            if (receipt.canConfirm && reader is WorkActor) WorkActionForm(reader, receipt.id, null, receipt, { savedReceipt = true; tick += 1 })
            else if (receipt.status == "PENDING") Text(stringResource(sa.braritra.portal.R.string.work_actions_unavailable))
        }
        Spacer(Modifier.height(100.dp))
    }
}

/**
 * One form for exactly one action kind. Its evidence, quantities and pending operation id are kept
 * per action scope in rememberSaveable and mirrored to the actor. The main button opens a review
 * dialog, and its confirm button sends through runWorkAction.
 */
@Composable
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
    // Order matters: comment beats updateStatus, which beats the receipt test. Example:
    // updateStatus "DONE" with comment false gives TASK_STATUS.
    val kind =
        when {
            comment -> "TASK_COMMENT"
            updateStatus != null -> "TASK_STATUS"
            receipt == null -> "TASK_COMPLETE"
            else -> "RECEIPT_CONFIRM"
        }
    // Example: id "t1", version "v7", status "DONE" gives "t1:v7:TASK_STATUS:DONE". A new version
    // yields a new scope, so drafts and operation ids from an older version are not reused.
    val actionScope = "$id:${version ?: receipt?.version}:$kind:${updateStatus.orEmpty()}"
    val evidence =
        rememberSaveable(actionScope) {
            // The actor's stored draft seeds the field when there is no saved instance state.
            mutableStateOf(actor.actionDraft(actionScope)?.evidence.orEmpty())
        }
    val draftQuantities =
        rememberSaveable(actionScope) {
            // Quantities are one pipe-joined string in expected-line order, defaulting to the
            // expected values. Example: expected 5 and 2 give "5|2".
            mutableStateOf(
                actor.actionDraft(actionScope)?.quantities
                    ?: receipt?.expected.orEmpty().joinToString("|") { it.quantity },
            )
        }
    // An empty string means nothing is pending; a non-empty id marks an earlier send whose result
    // is not settled.
    val operation = rememberSaveable(actionScope) {
        mutableStateOf(actor.pendingAction(actionScope).orEmpty())
    }
    // Holds "", "saved", "rejected", "not_recorded" or "unknown"; it is keyed on id rather than on
    // the action scope.
    val outcome = rememberSaveable(id) { mutableStateOf("") }
    // running and reviewing use plain remember, so they reset when the activity is recreated.
    val running = remember { mutableStateOf(false) }
    val reviewing = remember { mutableStateOf(false) }
    // Keeps unsent input as a draft when the form leaves composition.
    DisposableEffect(actionScope) {
        onDispose {
            // After a successful send the draft is not written back, so sent text does not
            // reappear.
            if (outcome.value != "saved") {
                actor.saveActionDraft(actionScope, WorkActionDraft(evidence.value, draftQuantities.value))
            }
        }
    }
    val actionScopeScope = rememberCoroutineScope()
    // An empty string splits into one empty entry, which the size check below counts as one line.
    val lines = draftQuantities.value.split("|")
    // Sending needs non-blank evidence of at most 2000 characters. A receipt also needs exactly
    // one entry per expected line, each accepted by normalizeWorkQuantity.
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
        // check() throws IllegalStateException if a form were both a comment and a status change.
        check(!comment || updateStatus == null)
        runWorkAction(actor, actionScope, actionScopeScope, running, operation, evidence, draftQuantities, comment, id, version, updateStatus, receipt, kind, refresh, lines, outcome, check)
    }
    JarCard {
        // Edits are ignored once an operation id exists, so a resend or check under that id goes
        // with the same evidence.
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
                // Only the edited entry is replaced before the string is re-joined.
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
        // Comment and status sends reset the outcome to "", so "saved" persists here for
        // completion and receipt confirmation. Completion does not reload by itself, hence the
        // refresh button.
        if (outcome.value == "saved") {
            Text(stringResource(R.string.work_action_sent))
            SecondaryAction(stringResource(R.string.work_refresh), onClick = refresh)
        } else if (operation.value.isNotEmpty()) {
            Text(stringResource(R.string.work_action_unknown))
            SourceValue(operation.value)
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
            // Resets the evidence and quantities to the expected values; this branch only shows
            // when no operation is pending.
            SecondaryAction(stringResource(R.string.work_cancel)) {
                evidence.value = ""
                draftQuantities.value = receipt?.expected?.joinToString("|") { it.quantity } ?: ""
            }
        }
        if (running.value) CircularProgressIndicator()
    }
    // Confirming closes the dialog and sends with check false; dismissing changes nothing.
    if (reviewing.value) AlertDialog(onDismissRequest = { reviewing.value = false }, confirmButton = { PrimaryAction(stringResource(R.string.work_send)) { reviewing.value = false; run(false) } }, dismissButton = { SecondaryAction(stringResource(R.string.work_cancel)) { reviewing.value = false } }, title = {
        Text(stringResource(R.string.work_act_send))},
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(evidence.value)
                // Each expected line is listed with the quantity entered at the same index.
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

// Runs the form's action in [scope]. With [check] it asks for the status of the remembered operation
// instead of submitting; otherwise it comments, changes the status, confirms the receipt or completes.
@Suppress("LongParameterList")
private fun runWorkAction(actor: WorkActor, actionScope: String, scope: CoroutineScope, busy: MutableState<Boolean>, operation: MutableState<String>, evidence: MutableState<String>, quantities: MutableState<String>, comment: Boolean, id: String, version: String?, updateStatus: String?, receipt: WorkReceipt?, kind: String, refresh: () -> Unit, parts: List<String>, outcome: MutableState<String>, check: Boolean) {
  // The busy flag drops extra taps while a request is running.
  if (busy.value) return
  busy.value = true
  // A fresh id is made only for a new send, and it is stored through the actor before any request.
  // An interrupted send can then be checked or resent with the same key, while a retry reuses the
  // existing one.
  if (!check && operation.value.isEmpty()) {
    operation.value = UUID.randomUUID().toString()
    actor.rememberAction(actionScope, operation.value)
  }
  val key = operation.value
  // The input is written to the draft before sending, so it outlives the form if the request is
  // interrupted.
  actor.saveActionDraft(actionScope, WorkActionDraft(evidence.value, quantities.value))
  scope.launch {
    try {
      // The branches follow the same order as kind in WorkActionForm, so each kind calls its
      // matching actor method.
      val proof = when {
        check -> actor.actionStatus(key)
        comment -> actor.comment(id, WorkCommentInput(key, version!!, evidence.value.trim()))
        updateStatus != null -> actor.changeStatus(id, WorkStatusInput(key, version!!, updateStatus, evidence.value.trim()))
        // Each entry is normalized again; the !! holds because the send button is enabled only
        // when every entry normalizes.
        receipt != null -> actor.confirm(id, ReceiptActionInput(key, receipt.version, evidence.value.trim(), receipt.expected.mapIndexed { i, receiptLine -> WorkLineInput(receiptLine.key, receiptLine.unit, normalizeWorkQuantity(parts[i])!!) }))
        else -> actor.complete(id, WorkActionInput(key, version!!, evidence.value.trim()))
      }
      // The returned proof must name the same entity and action kind. Otherwise the failure lands
      // in the generic catch and the outcome is "unknown".
      if (proof.entityId != id || proof.kind != kind) throw WorkReadFailure(false)
      outcome.value = "saved"
      // Receipts, comments and status changes clear the stored draft and id and reload. Comments
      // and status changes also empty the form for the next entry. Completion keeps "saved" and
      // its id.
      if (receipt != null || comment || updateStatus != null) {
        actor.saveActionDraft(actionScope, null)
        actor.rememberAction(actionScope, null)
        if (comment || updateStatus != null) {
          evidence.value = ""
          operation.value = ""
          outcome.value = ""
        }
        refresh()
      }
    } catch (cause: CancellationException) {
      // A cancelled request may or may not have reached the server, so it is marked unknown before
      // rethrowing.
      outcome.value = "unknown"; throw cause
    } catch (cause: WorkActionNotRecorded) {
      // This outcome enables the resend-with-same-id button.
      outcome.value = "not_recorded"
    } catch (cause: WorkActionRejected) {
      // A rejection drops the operation id, so the fields unlock and the next send gets a new id.
      operation.value = ""; actor.rememberAction(actionScope, null); outcome.value = "rejected"
    } catch (cause: Exception) {
      // Any other failure leaves the id pending, so the user can check its status.
      outcome.value = "unknown"
    } finally {
      // The flag clears on every path, including cancellation.
      busy.value = false
    }
  }
}

/** The label of a receipt line's quantity field: the line and its unit. */
@Composable
private fun workLineLabel(line: WorkLine) = Text("${line.label} (${line.unit})")
