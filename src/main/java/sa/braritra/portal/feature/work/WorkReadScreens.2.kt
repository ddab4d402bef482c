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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.SecondaryAction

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
	var pushEnabled by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
	// Notification permission can change in system settings while the screen is paused, so it is
	// read again on every resume. The observer is removed when the owner or context changes.
	DisposableEffect(lifecycleOwner, context) {
		val observer = LifecycleEventObserver { _, event ->
			if (event == Lifecycle.Event.ON_RESUME) {
				pushEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
			}
		}
		lifecycleOwner.lifecycle.addObserver(observer)
		onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
	}
	var refresh by remember { mutableIntStateOf(0) }
	// Keyed on receiving, so switching between tasks and receipts drops the old list at once
	// instead of waiting for the effect to clear it.
	var data by remember(receiving) { mutableStateOf<WorkList?>(null) }
	var loading by remember { mutableStateOf(true) }
	var error by remember { mutableStateOf<Throwable?>(null) }
	// The effect restarts whenever any key changes. Bumping refresh forces a reload even when
	// reader, receiving and taskId stay the same.
	LaunchedEffect(reader, receiving, taskId, refresh) {
		loading = true
		error = null
		// Clearing first means a failed reload shows only the error, never the previous snapshot
		// next to it.
		data = null
		try {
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
		SecondaryAction(
			text = stringResource(R.string.work_refresh),
			onClick = { refresh++ },
			enabled = !loading,
			compact = true,
		)
		if (loading) {
			CircularProgressIndicator()
		}
		val failed = error
		// Only a WorkReadFailure flagged unavailable gets its own message. A non-read-only
		// snapshot throws one with the flag false, so it shows the generic load error.
		if (failed != null) {
			Text(
				stringResource(if (failed is WorkReadFailure && failed.unavailable) R.string.work_unavailable else R.string.work_load_error),
				color = Jar.danger,
			)
		}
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
					if (taskId != null && item.status == "BLOCKED") {
						Text(stringResource(R.string.work_blocker))
						Text(
							item.blockerNote ?: stringResource(R.string.work_blocker_unknown),
						)
					}
					if (item.completionPendingReview) {
						Text(stringResource(R.string.work_completion_review))
					}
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
						// Saved per item id, so the expanded state survives recreation and stays
						// separate for each item.
						var expanded by rememberSaveable(item.id) { mutableStateOf(false) }
						(if (expanded) item.history.take(50) else item.history.take(3)).forEach { event ->
							JarCard { Text(event.toString()) }
						}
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
						// Keyed on actionVersion, so a chosen status is dropped once a refresh
						// brings a new version.
						var nextStatus by rememberSaveable(item.id, item.actionVersion) { mutableStateOf<String?>(null) }
						// The comment form is hidden while a status change is being prepared, so
						// only one form is shown at a time.
						if (nextStatus == null && item.canComment && item.actionVersion != null && reader is WorkActor) {
							WorkActionForm(reader, item.id, item.actionVersion, null, { refresh++ }, true)
						}
						if (item.allowedStatuses.isNotEmpty() && item.actionVersion != null && reader is WorkActor) {
							item.allowedStatuses.forEach { value ->
								SecondaryAction(
									text = "${stringResource(if (item.completionPendingReview) R.string.work_withdraw_to else R.string.work_update_status)}: ${status(value)}",
									onClick = { nextStatus = value },
									compact = true,
								)
							}
							nextStatus?.let { pendingStatus ->
								Text(status(pendingStatus))
								WorkActionForm(reader, item.id, item.actionVersion, null, {
									// The selection is cleared before reloading, so the status
									// form closes after a successful submit.
									nextStatus = null; refresh++
								}, targetStatus = pendingStatus, completionPending = item.completionPendingReview)
								SecondaryAction(
									text = stringResource(R.string.work_back_comment),
									onClick = { nextStatus = null },
									compact = true,
								)
							}
						}
					}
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
