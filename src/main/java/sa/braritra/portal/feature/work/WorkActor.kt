/*
 * Declares suspending work actions that each return a WorkActionReceipt, plus storage for an
 * action draft and a pending key per scope, and a receipt lookup by operation key.
 */
package sa.braritra.portal.feature.work

interface WorkActor {
    @Throws(WorkActionRejected::class, WorkReadFailure::class)
    suspend fun complete(id: String, input: WorkActionInput): WorkActionReceipt

    @Throws(WorkActionRejected::class, WorkReadFailure::class)
    suspend fun confirm(id: String, input: ReceiptActionInput): WorkActionReceipt

    // Not supported unless an implementation overrides it.
    @Throws(WorkActionRejected::class, WorkReadFailure::class)
    suspend fun comment(id: String, input: WorkCommentInput): WorkActionReceipt = throw WorkReadFailure(false)

    // Not supported unless an implementation overrides it.
    @Throws(WorkActionRejected::class, WorkReadFailure::class)
    suspend fun changeStatus(id: String, input: WorkStatusInput): WorkActionReceipt = throw WorkReadFailure(false)

    /**
     * Drafts and pending keys are kept per scope string, and both setters accept null.
     */
    fun actionDraft(scope: String): WorkActionDraft?
    fun saveActionDraft(scope: String, draft: WorkActionDraft?)
    fun pendingAction(scope: String): String?
    fun rememberAction(scope: String, key: String?)

    /**
     * Unlike the action methods, this declares WorkActionNotRecorded instead of
     * WorkActionRejected.
     */
    @Throws(WorkActionNotRecorded::class, WorkReadFailure::class)
    suspend fun actionStatus(key: String): WorkActionReceipt
}
