/*
 * Suspending contract for reading a water list and for fetching, submitting or rechecking a water
 * proof by id.
 */
package sa.braritra.portal.feature.work

interface WaterActor {
  @Throws(WorkReadFailure::class)
  suspend fun water(): WaterList
  /**
   * Unlike water(), each per-id call also declares not-recorded and rejected failures.
   */
  @Throws(WorkActionNotRecorded::class,WorkActionRejected::class,WorkReadFailure::class)
  suspend fun waterStatus(id:String,key:String): WaterProof
  @Throws(WorkActionNotRecorded::class,WorkActionRejected::class,WorkReadFailure::class)
  suspend fun waterSubmit(id:String,input:WaterInput): WaterProof
  @Throws(WorkActionNotRecorded::class,WorkActionRejected::class,WorkReadFailure::class)
  suspend fun waterRecheck(id:String,alert:String,input:WaterRecheckInput): WaterProof
}
