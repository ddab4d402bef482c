/*
 * Wraps the mobile work API and turns each HTTP response into a typed result or an exception,
 * after checking that the reply matches what was asked. Reads go through body, which maps
 * non-success codes and missing bodies to WorkReadFailure. Write calls go through proof or
 * waterProof, which also require a committed receipt that echoes the operation key and target id.
 * Action drafts and pending operation keys are held in two in-memory maps keyed by scope, and both
 * are cleared whenever sessionScope returns a value different from the last one seen.
 */
package sa.braritra.portal.data.repository

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.feature.work.ReceiptActionInput
import sa.braritra.portal.feature.work.TaskWorkRoute
import sa.braritra.portal.feature.work.WaterActor
import sa.braritra.portal.feature.work.WaterInput
import sa.braritra.portal.feature.work.WaterList
import sa.braritra.portal.feature.work.WaterProof
import sa.braritra.portal.feature.work.WaterRecheckInput
import sa.braritra.portal.feature.work.WorkActionDraft
import sa.braritra.portal.feature.work.WorkActionInput
import sa.braritra.portal.feature.work.WorkActionNotRecorded
import sa.braritra.portal.feature.work.WorkActionReceipt
import sa.braritra.portal.feature.work.WorkActionRejected
import sa.braritra.portal.feature.work.WorkActor
import sa.braritra.portal.feature.work.WorkCommentInput
import sa.braritra.portal.feature.work.WorkList
import sa.braritra.portal.feature.work.WorkReadFailure
import sa.braritra.portal.feature.work.WorkReader
import sa.braritra.portal.feature.work.WorkReceipt
import sa.braritra.portal.feature.work.WorkStatusInput

class WorkRepository(
  private val api: MobileApi,
  private val sessionScope: () -> String = { "synthetic-test" },
) : WorkReader, WorkActor, WaterActor {
  // Last value read from sessionScope; it stays null until the first draft or pending call, so
  // that first call always clears both maps and records the value.
  private var epoch: String? = null
  private val drafts = mutableMapOf<String, WorkActionDraft>()
  private val pending = mutableMapOf<String, String>()

  // Every instance must be non-blocking with exactly one reading per use, each on a distinct item.
  override suspend fun water(): WaterList = body(api.waterWork()).also { water ->
    if (water.instances.any { instance ->
        instance.blocking || instance.readings.size != 3 ||
          instance.readings.map { it.use }.toSet() != setOf("V60", "DAILY", "ESPRESSO") ||
          instance.readings.map { it.itemId }.toSet().size != 3
      }) throw WorkReadFailure(false)
  }

  // A 404 on a status lookup becomes WorkActionNotRecorded only when the error body's "error"
  // field equals water_operation_not_recorded. Any other 404, including an unparsable body
  // (runCatching defaults to false), is WorkActionRejected.
  private fun waterProof(r: Response<WaterProof>, id: String, key: String, statusLookup: Boolean = false): WaterProof {
    if (r.code() == 404) {
      // The comparison includes the surrounding quotes because toString on a JSON string primitive
      // keeps them.
      if (statusLookup && runCatching { Json.parseToJsonElement(r.errorBody()?.string() ?: "{}").let { (it as? JsonObject)?.get("error")?.toString() == "\"water_operation_not_recorded\"" } }.getOrDefault(false)) throw WorkActionNotRecorded()
      throw WorkActionRejected()
    }
    if (r.code() == 400 || r.code() == 409 || r.code() == 403) throw WorkActionRejected()
    val proof = body(r)
    // A 2xx reply is accepted only if it is committed and echoes the same instance id and
    // operation key; a mismatch is a read failure, not a rejection.
    if (!proof.committed || proof.instanceId != id || proof.operationKey != key) throw WorkReadFailure(false)
    return proof
  }
  override suspend fun waterSubmit(id: String, input: WaterInput): WaterProof = waterProof(api.waterSubmit(id, input), id, input.operationKey)
  override suspend fun waterRecheck(id: String, alert: String, input: WaterRecheckInput): WaterProof =
    waterProof(api.waterRecheck(id, alert, input), id, input.operationKey)
  override suspend fun waterStatus(id: String, key: String): WaterProof = waterProof(api.waterStatus(id, key), id, key, true)

  // Called first by every draft and pending accessor, so data saved under one session is never
  // returned under the next.
  private fun ensureSession() {
    val next = sessionScope()
    if (next != epoch) { drafts.clear(); pending.clear(); epoch = next }
  }

  override fun actionDraft(scope: String): WorkActionDraft? {
    ensureSession()
    return drafts[scope]
  }

  override fun saveActionDraft(scope: String, draft: WorkActionDraft?) {
    ensureSession()
    // Passing null removes the draft for scope rather than storing null.
    if (draft == null) drafts.remove(scope) else drafts[scope] = draft
  }

  override fun pendingAction(scope: String): String? {
    ensureSession()
    return pending[scope]
  }

  override fun rememberAction(scope: String, key: String?) {
    ensureSession()
    if (key == null) pending.remove(scope) else pending[scope] = key
  }

  // Unlike waterProof, this treats only 400 and 409 as rejections; 403 and 404 fall through to
  // body and surface as WorkActionReadFailure(true). The kind must equal the fixed string each
  // caller passes, e.g. "TASK_COMMENT" for comment.
  private fun proof(r: Response<WorkActionReceipt>, key: String, id: String, kind: String): WorkActionReceipt {
    if (r.code() == 400 || r.code() == 409) throw WorkActionRejected()
    val proof = body(r)
    if (!proof.committed || proof.operationKey != key || proof.entityId != id || proof.kind != kind) throw WorkReadFailure(false)
    return proof
  }
  override suspend fun comment(id: String, input: WorkCommentInput): WorkActionReceipt =
    proof(api.commentWork(id, input), input.operationKey, id, "TASK_COMMENT")
  override suspend fun changeStatus(id: String, input: WorkStatusInput): WorkActionReceipt =
    proof(api.statusWork(id, input), input.operationKey, id, "TASK_STATUS")
  override suspend fun complete(id: String, input: WorkActionInput): WorkActionReceipt =
    proof(api.completeWork(id, input), input.operationKey, id, "TASK_COMPLETE")
  override suspend fun confirm(id: String, input: ReceiptActionInput): WorkActionReceipt =
    proof(api.confirmWork(id, input), input.operationKey, id, "RECEIPT_CONFIRM")
  // A 404 here means the server has no record of key. Only committed and the key are checked,
  // since this call carries no entity id or kind.
  override suspend fun actionStatus(key: String): WorkActionReceipt {
    val r = api.workActionStatus(key)
    if (r.code() == 404) throw WorkActionNotRecorded()
    return body(r).also { if (!it.committed || it.operationKey != key) throw WorkReadFailure(false) }
  }

  // HTTP 403/404 are reported as a generic denial.
  private fun <T : Any> body(r: Response<T>): T {
    if (!r.isSuccessful) throw WorkReadFailure(r.code() == 404 || r.code() == 403)
    return r.body() ?: throw WorkReadFailure(false)
  }

  override suspend fun task(id: String): WorkList {
    // An id rejected by TaskWorkRoute.valid fails before any request is made. The reply must be
    // read-only and hold exactly one item with that same id.
    if (!TaskWorkRoute.valid(id)) throw WorkReadFailure(false)
    return body(api.workTask(id)).also { list ->
      if (!list.readOnly || list.items.size != 1 || list.items.single().id != id) throw WorkReadFailure(false)
    }
  }
  override suspend fun tasks(): WorkList = body(api.workTasks()).also { if (!it.readOnly) throw WorkReadFailure(false) }
  override suspend fun receipts(): WorkList = body(api.workReceipts()).also { if (!it.readOnly) throw WorkReadFailure(false) }
  override suspend fun receipt(id: String): WorkReceipt {
    // The id must be 1–64 letters, digits, underscores or hyphens before any request is made; e.g.
    // "r-12_a" passes, while "" and "a/b" fail.
    if (!Regex("[A-Za-z0-9_-]{1,64}").matches(id)) throw WorkReadFailure(false)
    return body(api.workReceipt(id)).also { if (!it.readOnly || it.id != id) throw WorkReadFailure(false) }
  }
}
