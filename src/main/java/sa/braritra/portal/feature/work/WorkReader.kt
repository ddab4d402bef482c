package sa.braritra.portal.feature.work

interface WorkReader {
    @Throws(WorkReadFailure::class)
    suspend fun tasks(): WorkList
    @Throws(WorkReadFailure::class)
    suspend fun receipts(): WorkList
    @Throws(WorkReadFailure::class)
    suspend fun task(id: String): WorkList
    @Throws(WorkReadFailure::class)
    suspend fun receipt(id: String): WorkReceipt
}
