/*
 * Declares the Retrofit contract for the portal's mobile backend, with one suspend method per
 * endpoint, grouped by feature from auth and attendance through cash handling and work tasks.
 * Every method returns a Response wrapper, so a non-2xx status comes back as a value for the
 * caller to inspect, while transport failures still throw from the suspend call. JSON bodies go
 * through @Body, identifiers are substituted into relative paths, and file uploads are multipart
 * requests that mix named text parts with file parts. Several write endpoints hand back a raw
 * ResponseBody or Unit instead of a typed model, which leaves any reading of the reply to the
 * caller.
 */
package sa.braritra.portal.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import sa.braritra.portal.data.model.AdvanceCreateRequest
import sa.braritra.portal.data.model.AdvanceCreateResponse
import sa.braritra.portal.data.model.AdvancesResponse
import sa.braritra.portal.data.model.AlertActionRequest
import sa.braritra.portal.data.model.AlertActionResponse
import sa.braritra.portal.data.model.AppReleaseInfo
import sa.braritra.portal.data.model.AttendanceHistoryResponse
import sa.braritra.portal.data.model.CashCloseResponse
import sa.braritra.portal.data.model.CashCurrentResponse
import sa.braritra.portal.data.model.CashOpenRequest
import sa.braritra.portal.data.model.CashOpenResponse
import sa.braritra.portal.data.model.CheckInRequest
import sa.braritra.portal.data.model.CheckInResponse
import sa.braritra.portal.data.model.CheckOutRequest
import sa.braritra.portal.data.model.CheckOutResponse
import sa.braritra.portal.data.model.ChecklistAlertDetail
import sa.braritra.portal.data.model.ChecklistAlertsResponse
import sa.braritra.portal.data.model.ChecklistInstanceDetail
import sa.braritra.portal.data.model.ChecklistReportsResponse
import sa.braritra.portal.data.model.CreateTopUpRequest
import sa.braritra.portal.data.model.CreateTopUpResponse
import sa.braritra.portal.data.model.DeviceStatusRequest
import sa.braritra.portal.data.model.DeviceStatusResponse
import sa.braritra.portal.data.model.ExcuseRequest
import sa.braritra.portal.data.model.FcmTokenRequest
import sa.braritra.portal.data.model.FcmTokenResponse
import sa.braritra.portal.data.model.FloatTopUpsResponse
import sa.braritra.portal.data.model.FloatsResponse
import sa.braritra.portal.data.model.HalaReceiptCreateResponse
import sa.braritra.portal.data.model.HalaReceiptDetailResponse
import sa.braritra.portal.data.model.HalaReceiptsResponse
import sa.braritra.portal.data.model.HalaTypesResponse
import sa.braritra.portal.data.model.InspectionCreateResponse
import sa.braritra.portal.data.model.InspectionDetailDto
import sa.braritra.portal.data.model.InspectionFormDataResponse
import sa.braritra.portal.data.model.InspectionsResponse
import sa.braritra.portal.data.model.LeaderboardResponse
import sa.braritra.portal.data.model.LeaveCreateRequest
import sa.braritra.portal.data.model.LeaveCreateResponse
import sa.braritra.portal.data.model.LeavesResponse
import sa.braritra.portal.data.model.LocationPingRequest
import sa.braritra.portal.data.model.LoginRequest
import sa.braritra.portal.data.model.LoginResponse
import sa.braritra.portal.data.model.MarkAllReadResponse
import sa.braritra.portal.data.model.MarkReadResponse
import sa.braritra.portal.data.model.MaterialsResponse
import sa.braritra.portal.data.model.MeResponse
import sa.braritra.portal.data.model.MenuResponse
import sa.braritra.portal.data.model.MixDetail
import sa.braritra.portal.data.model.MixesListResponse
import sa.braritra.portal.data.model.NotificationsResponse
import sa.braritra.portal.data.model.OkResponse
import sa.braritra.portal.data.model.PayslipResponse
import sa.braritra.portal.data.model.PendingChecklistResponse
import sa.braritra.portal.data.model.PendingIncidentResponse
import sa.braritra.portal.data.model.PermissionCreateRequest
import sa.braritra.portal.data.model.PermissionCreateResponse
import sa.braritra.portal.data.model.PermissionsResponse
import sa.braritra.portal.data.model.PhotoResponse
import sa.braritra.portal.data.model.ProceduresResponse
import sa.braritra.portal.data.model.PurchaseCreateResponse
import sa.braritra.portal.data.model.PurchaseExtractResponse
import sa.braritra.portal.data.model.PurchaseFormDataResponse
import sa.braritra.portal.data.model.PurchasesListResponse
import sa.braritra.portal.data.model.RecipeDetail
import sa.braritra.portal.data.model.RefreshRequest
import sa.braritra.portal.data.model.RefreshResponse
import sa.braritra.portal.data.model.SecurityEventRequest
import sa.braritra.portal.data.model.SetLocaleRequest
import sa.braritra.portal.data.model.ShiftWeekResponse
import sa.braritra.portal.data.model.TodayResponse
import sa.braritra.portal.data.model.ViolationReplyRequest
import sa.braritra.portal.data.model.ViolationsResponse
import sa.braritra.portal.feature.work.ReceiptActionInput
import sa.braritra.portal.feature.work.WaterInput
import sa.braritra.portal.feature.work.WaterList
import sa.braritra.portal.feature.work.WaterProof
import sa.braritra.portal.feature.work.WaterRecheckInput
import sa.braritra.portal.feature.work.WorkActionInput
import sa.braritra.portal.feature.work.WorkActionReceipt
import sa.braritra.portal.feature.work.WorkCommentInput
import sa.braritra.portal.feature.work.WorkList
import sa.braritra.portal.feature.work.WorkReceipt
import sa.braritra.portal.feature.work.WorkStatusInput

/**
 * No path has a leading slash, so Retrofit resolves each one against the base URL's path instead
 * of replacing it. A base URL that ends in a slash therefore keeps any prefix segment in front of
 * every endpoint below.
 */
interface MobileApi {
    // ─── Auth ──────────────────────────────────────────────────────────────────
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /** Exchanges a refresh token for a fresh access+refresh pair. */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): Response<RefreshResponse>

    /**
     * The path carries no user id and the method takes no argument, so the server must identify
     * the caller from the request itself rather than from anything in this signature.
     */
    @GET("auth/me")
    suspend fun me(): Response<MeResponse>

    /** Update this employee's interface-language preference. */
    @POST("auth/locale")
    suspend fun setLocale(@Body body: SetLocaleRequest): Response<ResponseBody>

    /** Account-safety report. */
    @POST("security/event")
    suspend fun reportSecurityEvent(@Body body: SecurityEventRequest): Response<Unit>

    /** Server-side menu for the signed-in user. */
    @GET("menu")
    suspend fun menu(): Response<MenuResponse>

    // ─── Profile photo (avatar) ────────────────────────────────────────────────
    @GET("me/photo")
    suspend fun myPhoto(): Response<PhotoResponse>

    /**
     * This uses the same path as myPhoto and differs only by the POST verb. The part has no name
     * in its annotation, so the MultipartBody.Part passed in must already carry its own form-data
     * name and filename. Retrofit adds it to the request as is.
     */
    @Multipart
    @POST("me/photo")
    suspend fun uploadMyPhoto(
        @Part photo: MultipartBody.Part,
    ): Response<PhotoResponse>

    // ─── Attendance ────────────────────────────────────────────────────────────
    @GET("attendance/today")
    suspend fun attendanceToday(): Response<TodayResponse>

    /**
     * Because the result is a Response, a rejected check-in such as a 4xx reply arrives with
     * isSuccessful false and an error body, not as a thrown exception.
     */
    @POST("attendance/check-in")
    suspend fun checkIn(@Body body: CheckInRequest): Response<CheckInResponse>

    /**
     * Nothing in this interface links this call to checkIn, so any rule about calling them in
     * order lives outside these declarations.
     */
    @POST("attendance/check-out")
    suspend fun checkOut(@Body body: CheckOutRequest): Response<CheckOutResponse>

    @GET("attendance/history")
    suspend fun attendanceHistory(
        @Query("month") month: String? = null,
    ): Response<AttendanceHistoryResponse>

    /** The signed-in employee's shifts for the current week. */
    @GET("shift/week")
    suspend fun shiftWeek(): Response<ShiftWeekResponse>

    // ─── Leaves ────────────────────────────────────────────────────────────────
    @GET("leaves")
    suspend fun listLeaves(): Response<LeavesResponse>

    /**
     * This shares its path with listLeaves, and only the verb separates listing from creating.
     * Permissions and advances follow the same GET/POST pairing on one path.
     */
    @POST("leaves")
    suspend fun submitLeave(@Body body: LeaveCreateRequest): Response<LeaveCreateResponse>

    // ─── Permissions ───────────────────────────────────────────────────────────
    @GET("permissions")
    suspend fun listPermissions(): Response<PermissionsResponse>

    @POST("permissions")
    suspend fun submitPermission(@Body body: PermissionCreateRequest): Response<PermissionCreateResponse>

    // ─── Advances ──────────────────────────────────────────────────────────────
    @GET("advances")
    suspend fun listAdvances(): Response<AdvancesResponse>

    @POST("advances")
    suspend fun submitAdvance(@Body body: AdvanceCreateRequest): Response<AdvanceCreateResponse>

    /**
     * The fixed me and latest segments mean no argument selects a period or an employee, and the
     * server alone decides which payslip is returned.
     */
    @GET("payroll/me/latest")
    suspend fun myPayslip(): Response<PayslipResponse>

    // ─── Notifications ─────────────────────────────────────────────────────────
    @GET("notifications")
    suspend fun notifications(): Response<NotificationsResponse>

    /**
     * Retrofit URL-encodes the id into the path, so an id that contains a slash is sent as %2F
     * instead of splitting the path into extra segments.
     */
    @POST("notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: String): Response<MarkReadResponse>

    @POST("notifications/read-all")
    suspend fun markAllNotificationsRead(): Response<MarkAllReadResponse>

    // ─── Float (شيلة) ──────────────────────────────────────────────────────────
    @GET("floats")
    suspend fun floats(): Response<FloatsResponse>

    /**
     * userId is non-null, so the userId query parameter is always present. This differs from the
     * optional month filter on attendanceHistory, which is dropped when null.
     */
    @GET("floats/top-ups")
    suspend fun floatTopUps(@Query("userId") userId: String): Response<FloatTopUpsResponse>

    /**
     * This shares the floats/top-ups path with floatTopUps. GET lists top-ups filtered by a query
     * parameter, while POST creates one from a JSON body.
     */
    @POST("floats/top-ups")
    suspend fun createFloatTopUp(@Body body: CreateTopUpRequest): Response<CreateTopUpResponse>

    // ─── Live location (شاركني موقعك جغرافياً) ──────────────────────────────────
    /** Reports this device's status for the signed-in user. */
    @POST("auth/device-status")
    suspend fun deviceStatus(@Body body: DeviceStatusRequest): Response<DeviceStatusResponse>

    /**
     * The result is the raw ResponseBody. A caller that ignores the content should still close it,
     * because an unclosed OkHttp body keeps its connection from going back to the pool.
     */
    @POST("location/ping")
    suspend fun pingLocation(@Body body: LocationPingRequest): Response<ResponseBody>

    // ─── Checklists ────────────────────────────────────────────────────────────
    @GET("checklists/pending")
    suspend fun pendingChecklist(): Response<PendingChecklistResponse>

    /**
     * The detail model is the whole response type here, so a missing or malformed instance shows
     * up through the Response status or a null body.
     */
    @GET("checklists/{id}")
    suspend fun getChecklist(@Path("id") id: String): Response<ChecklistInstanceDetail>

    /**
     * responsesJson is a named text part and must already hold serialized JSON, since a
     * RequestBody part bypasses model conversion. Each photo part is added unchanged and must
     * carry its own name. An empty list adds no file parts at all.
     */
    @Multipart
    @POST("checklists/{id}/submit")
    suspend fun submitChecklist(
        @Path("id") id: String,
        @Part("responsesJson") responsesJson: RequestBody,
        @Part photos: List<MultipartBody.Part>,
    ): Response<ResponseBody>

    // ─── Incidents ─────────────────────────────────────────────────────────────
    @GET("incidents/pending")
    suspend fun pendingIncident(): Response<PendingIncidentResponse>

    /**
     * Coordinates and accuracy travel as text parts, so the caller must turn the numbers into
     * RequestBody strings. evidencePhoto is nullable and Retrofit skips a null part, so an
     * incident without a photo sends only the five named fields.
     */
    @Multipart
    @POST("incidents/{id}/submit")
    suspend fun submitIncident(
        @Path("id") id: String,
        @Part("categoryId") categoryId: RequestBody,
        @Part("reason") reason: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("lng") lng: RequestBody,
        @Part("accuracy") accuracy: RequestBody,
        @Part evidencePhoto: MultipartBody.Part?,
    ): Response<ResponseBody>

    // ─── Inspections ───────────────────────────────────────────────────────────
    @GET("inspections")
    suspend fun inspections(): Response<InspectionsResponse>

    @GET("inspections/form-data")
    suspend fun inspectionFormData(): Response<InspectionFormDataResponse>

    @Multipart
    @POST("inspections")
    suspend fun createInspection(
        @Part parts: List<@JvmSuppressWildcards MultipartBody.Part>,
    ): Response<InspectionCreateResponse>

    // ─── Inspections: detail + note conversion ─────────────────────────────────
    @GET("inspections/{id}")
    suspend fun inspectionDetail(@Path("id") id: String): Response<InspectionDetailDto>

    /** Converts an inspection note. */
    @POST("inspections/notes/{noteId}/convert")
    suspend fun convertInspectionNote(@Path("noteId") noteId: String): Response<ResponseBody>

    // ─── Checklist expert mode ─────────────────────────────────────────────────
    @GET("checklists/recent")
    suspend fun recentChecklists(): Response<ChecklistReportsResponse>

    /**
     * This is a Kotlin default argument, so calling with no argument sends status=ALL. The type is
     * non-null, so the parameter can never be dropped the way a null query is.
     */
    @GET("checklist-alerts")
    suspend fun listChecklistAlerts(
        @Query("status") status: String = "ALL",
    ): Response<ChecklistAlertsResponse>

    @GET("checklist-alerts/{id}")
    suspend fun getChecklistAlert(@Path("id") id: String): Response<ChecklistAlertDetail>

    /**
     * This combines a path id with a JSON body. The id picks the alert, and the AlertActionRequest
     * is serialized as the request body by the converter the Retrofit instance was built with.
     */
    @POST("checklist-alerts/{id}/action")
    suspend fun submitChecklistAlertAction(
        @Path("id") id: String,
        @Body body: AlertActionRequest,
    ): Response<AlertActionResponse>

    /**
     * The path is under checklists, not checklist-alerts, so the id here is a checklist id. No
     * body is declared, so Retrofit sends an empty POST body and returns the raw reply.
     */
    @POST("checklists/{id}/remind")
    suspend fun remindChecklist(@Path("id") id: String): Response<ResponseBody>

    // ─── Recipes / learning ────────────────────────────────────────────────────
    @GET("recipes/{id}")
    suspend fun recipeDetail(@Path("id") id: String): Response<RecipeDetail>

    @GET("procedures")
    suspend fun proceduresList(): Response<ProceduresResponse>

    // ─── Materials (شرح المواد الاساسية — دليل المواد) ──────────────────────────
    @GET("materials")
    suspend fun materialsList(): Response<MaterialsResponse>

    // ─── Mix design ────────────────────────────────────────────────────────────
    @GET("mixes")
    suspend fun mixesList(): Response<MixesListResponse>

    /**
     * The result is the MixDetail model itself, so a caller checks the Response status before
     * using the body.
     */
    @GET("mixes/{id}")
    suspend fun mixDetail(@Path("id") id: String): Response<MixDetail>

    // ─── Violations ────────────────────────────────────────────────────────────
    /** The signed-in employee's own violations. */
    @GET("violations")
    suspend fun myViolations(): Response<ViolationsResponse>

    /** Submit an excuse on one of your own violations. */
    @POST("violations/{id}/excuse")
    suspend fun submitExcuse(
        @Path("id") id: String,
        @Body body: ExcuseRequest,
    ): Response<OkResponse>

    /** Reply to a decision on one of your own violations. */
    @POST("violations/{id}/reply")
    suspend fun replyViolation(
        @Path("id") id: String,
        @Body body: ViolationReplyRequest,
    ): Response<OkResponse>

    /** Latest client release info. */
    @GET("version")
    suspend fun version(): Response<AppReleaseInfo>

    // ─── Push notifications ────────────────────────────────────────────────────
    @POST("devices/fcm-token")
    suspend fun reportFcmToken(@Body body: FcmTokenRequest): Response<FcmTokenResponse>

    // ─── HR / purchases / Hala ─────────────────────────────────────────────────
    @GET("hr/leaderboard")
    suspend fun leaderboard(): Response<LeaderboardResponse>

    @GET("purchases/form-data")
    suspend fun purchaseFormData(): Response<PurchaseFormDataResponse>

    @GET("purchases")
    suspend fun myPurchases(): Response<PurchasesListResponse>

    /** Multipart: extracts invoice fields from an uploaded invoice file. */
    @Multipart
    @POST("purchases/extract")
    suspend fun extractPurchaseInvoice(
        @Part file: MultipartBody.Part,
    ): Response<PurchaseExtractResponse>

    /** Multipart purchase submission with the invoice file attached. */
    @Multipart
    @POST("purchases")
    suspend fun createPurchase(
        @Part("categoryId") categoryId: RequestBody,
        @Part("branchId") branchId: RequestBody?,
        @Part("hasInvoice") hasInvoice: RequestBody,
        @Part("supplierNameText") supplierNameText: RequestBody?,
        @Part("invoiceNumber") invoiceNumber: RequestBody?,
        @Part("invoiceDate") invoiceDate: RequestBody?,
        @Part("vatNumber") vatNumber: RequestBody?,
        @Part("subtotal") subtotal: RequestBody?,
        @Part("vatAmount") vatAmount: RequestBody?,
        @Part("total") total: RequestBody,
        @Part("purchaseDate") purchaseDate: RequestBody,
        @Part("note") note: RequestBody?,
        @Part("aiAssisted") aiAssisted: RequestBody,
        @Part("allowDuplicate") allowDuplicate: RequestBody,
        @Part file: MultipartBody.Part?,
    ): Response<PurchaseCreateResponse>

    @GET("hala/types")
    suspend fun halaTypes(): Response<HalaTypesResponse>

    @GET("hala/receipts")
    suspend fun halaReceipts(): Response<HalaReceiptsResponse>

    @GET("hala/receipts/{id}")
    suspend fun halaReceipt(@Path("id") id: String): Response<HalaReceiptDetailResponse>

    /**
     * items and note are required, non-null text parts, so even an empty note must be sent as a
     * RequestBody. Only mainPhoto may be null, and Retrofit then leaves it out of the request.
     */
    @Multipart
    @POST("hala/receipts")
    suspend fun submitHalaReceipt(
        @Part("items") items: RequestBody,
        @Part("note") note: RequestBody,
        @Part mainPhoto: MultipartBody.Part?,
    ): Response<HalaReceiptCreateResponse>

    // ─── Cash (توزيع النقدية على الكاشمكن) ──────────────────────────────────────
    @GET("cash/current")
    suspend fun cashCurrent(): Response<CashCurrentResponse>

    /**
     * This is a JSON open request. cashClose and cashAddExpense later take a shiftId as a
     * multipart text part, so the shift identifier has to be kept between these calls.
     */
    @POST("cash/open")
    suspend fun cashOpen(@Body body: CashOpenRequest): Response<CashOpenResponse>

    /** Multipart: shiftId + actualCash + notes + revenues/discounts +
     *  the closing report part. */
    @Multipart
    @POST("cash/close")
    suspend fun cashClose(
        @Part("shiftId") shiftId: RequestBody,
        @Part("actualCash") actualCash: RequestBody,
        @Part("notes") notes: RequestBody,
        @Part("revenues") revenues: RequestBody,
        @Part("discounts") discounts: RequestBody,
        @Part closingReport: MultipartBody.Part,
    ): Response<CashCloseResponse>

    /**
     * Unlike the photo on a Hala receipt, receipt is non-null here, so an expense cannot be posted
     * without a file part. paidFromCash is a text part, so the caller supplies the flag already
     * converted to a string.
     */
    @Multipart
    @POST("cash/expenses")
    suspend fun cashAddExpense(
        @Part("shiftId") shiftId: RequestBody,
        @Part("category") category: RequestBody,
        @Part("amount") amount: RequestBody,
        @Part("description") description: RequestBody,
        @Part("paidFromCash") paidFromCash: RequestBody,
        @Part receipt: MultipartBody.Part,
    ): Response<ResponseBody>

    @HTTP(method = "DELETE", path = "cash/expenses/{id}", hasBody = false)
    suspend fun cashRemoveExpense(@Path("id") id: String): Response<ResponseBody>

    // ─── Work: tasks, receipts, water readings ─────────────────────────────────
    @GET("work/tasks")
    suspend fun workTasks(): Response<WorkList>

    @GET("work/tasks/{id}")
    suspend fun workTask(@Path("id") id: String): Response<WorkList>

    /**
     * The path id selects the task and the comment goes in the JSON body. The status and complete
     * calls below follow the same id-plus-body pattern and return the same receipt model.
     */
    @POST("work/tasks/{id}/comments")
    suspend fun commentWork(@Path("id") id: String, @Body body: WorkCommentInput): Response<WorkActionReceipt>

    @POST("work/tasks/{id}/status")
    suspend fun statusWork(@Path("id") id: String, @Body body: WorkStatusInput): Response<WorkActionReceipt>

    @POST("work/tasks/{id}/complete")
    suspend fun completeWork(@Path("id") id: String, @Body body: WorkActionInput): Response<WorkActionReceipt>

    @GET("work/receipts")
    suspend fun workReceipts(): Response<WorkList>

    @GET("work/receipts/{id}")
    suspend fun workReceipt(@Path("id") id: String): Response<WorkReceipt>

    @POST("work/receipts/{id}/confirm")
    suspend fun confirmWork(@Path("id") id: String, @Body body: ReceiptActionInput): Response<WorkActionReceipt>

    /**
     * The lookup is by key rather than task id. The key is URL-encoded into the path like every
     * other path value here.
     */
    @GET("work/actions/{key}")
    suspend fun workActionStatus(@Path("key") key: String): Response<WorkActionReceipt>

    @GET("work/water")
    suspend fun waterWork(): Response<WaterList>

    /**
     * A reading is posted per water item id. This call, the recheck call and the status lookup
     * below all return the same WaterProof model, so callers can handle the three replies the same
     * way.
     */
    @POST("work/water/{id}/readings")
    suspend fun waterSubmit(@Path("id") id: String, @Body body: WaterInput): Response<WaterProof>

    /**
     * The two path parameters are substituted independently and both are URL-encoded. Their order
     * in the signature matters only for the call, not for where each one lands in the path.
     */
    @POST("work/water/{id}/alerts/{alertId}/recheck")
    suspend fun waterRecheck(@Path("id") id: String, @Path("alertId") alertId: String, @Body body: WaterRecheckInput): Response<WaterProof>

    /**
     * This is the GET counterpart of the water POSTs. It takes both the item id and an operation
     * key and returns the same WaterProof model they do.
     */
    @GET("work/water/{id}/operations/{key}")
    suspend fun waterStatus(@Path("id") id: String, @Path("key") key: String): Response<WaterProof>
}
