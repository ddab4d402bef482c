package sa.braritra.portal.feature.work

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the form's action in [scope]. With [check] it asks for the status of the remembered operation
// instead of submitting; otherwise it comments, changes the status, confirms the receipt or completes.
@Suppress("LongParameterList")
private fun runWorkAction(actor: WorkActor, actionScope: String, scope: CoroutineScope, busy: MutableState<Boolean>, operation: MutableState<String>, evidence: MutableState<String>, quantities: MutableState<String>, comment: Boolean, id: String, version: String?, updateStatus: String?, receipt: WorkReceipt?, kind: String, refresh: () -> Unit, parts: List<String>, outcome: MutableState<String>, check: Boolean) {
  if (busy.value) return
  busy.value = true
  // The key is minted once per operation and remembered before the request, so a retry after an
  // unknown outcome reuses it; a status check never mints one.
  if (!check && operation.value.isEmpty()) {
    operation.value = UUID.randomUUID().toString()
    actor.rememberAction(actionScope, operation.value)
  }
  val key = operation.value
  actor.saveActionDraft(actionScope, WorkActionDraft(evidence.value, quantities.value))
  scope.launch {
    try {
      val proof = when {
        check -> actor.actionStatus(key)
        comment -> actor.comment(id, WorkCommentInput(key, version!!, evidence.value.trim()))
        updateStatus != null -> actor.changeStatus(id, WorkStatusInput(key, version!!, updateStatus, evidence.value.trim()))
        // parts must line up index by index with receipt.expected.
        receipt != null -> actor.confirm(id, ReceiptActionInput(key, receipt.version, evidence.value.trim(), receipt.expected.mapIndexed { i, receiptLine -> WorkLineInput(receiptLine.key, receiptLine.unit, normalizeWorkQuantity(parts[i])!!) }))
        else -> actor.complete(id, WorkActionInput(key, version!!, evidence.value.trim()))
      }
      // A proof for another entity or kind counts as a failure rather than a save.
      if (proof.entityId != id || proof.kind != kind) throw WorkReadFailure(false)
      outcome.value = "saved"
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
      // Cancellation may come after the request was sent, so the outcome stays unknown; rethrowing
      // keeps the cancel going.
      outcome.value = "unknown"; throw cause
    } catch (cause: WorkActionNotRecorded) {
      outcome.value = "not_recorded"
    } catch (cause: WorkActionRejected) {
      // A rejection drops the key so the next submit starts a new operation; not_recorded keeps it
      // for retry.
      operation.value = ""; actor.rememberAction(actionScope, null); outcome.value = "rejected"
    } catch (cause: Exception) {
      outcome.value = "unknown"
    } finally {
      busy.value = false
    }
  }
}
