package sa.braritra.portal.core

import android.content.Context
import coil3.ImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import java.io.File
import sa.braritra.portal.core.location.LocationProvider
import sa.braritra.portal.core.network.ApiClient
import sa.braritra.portal.core.storage.SecurePrefs
import sa.braritra.portal.core.update.AppUpdater
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.repository.AttendanceRepository
import sa.braritra.portal.data.repository.AuthRepository
import sa.braritra.portal.data.repository.CashRepository
import sa.braritra.portal.data.repository.ChecklistRepository
import sa.braritra.portal.data.repository.FloatRepository
import sa.braritra.portal.data.repository.HalaRepository
import sa.braritra.portal.data.repository.HrRepository
import sa.braritra.portal.data.repository.HrV2Repository
import sa.braritra.portal.data.repository.IncidentsRepository
import sa.braritra.portal.data.repository.InspectionRepository
import sa.braritra.portal.data.repository.NotificationsRepository
import sa.braritra.portal.data.repository.PurchaseRepository
import sa.braritra.portal.data.repository.ReferenceRepository
import sa.braritra.portal.data.repository.SecurityRepository
import sa.braritra.portal.data.repository.WorkRepository
import okhttp3.OkHttpClient

/**
 * Manual dependency container. Builds the shared HTTP client, API, image loader and
 * all repositories once per process.
 *
 * The Coil [ImageLoader] fetches image URLs over the same OkHttp client as the API.
 */
class AppContainer(context: Context) {

    /**
     * Properties initialise top to bottom. Anything a later property needs, such as httpClient
     * before api and imageLoader, or locationProvider before attendanceRepository, must be
     * declared above it. Moving a line below its user leaves that user with null. Every dependency
     * takes applicationContext, so this process-wide container holds no Activity.
     */
    private val cacheDir: File = context.applicationContext.cacheDir

    /** Shared secure store. */
    val securePrefs: SecurePrefs = SecurePrefs(context.applicationContext)

    /** Shared OkHttp client, also used by the image loader. */
    private val httpClient: OkHttpClient = ApiClient.httpClient(securePrefs)

    /** Typed API client sharing [httpClient]. */
    val api: MobileApi = ApiClient.create(securePrefs, httpClient)

    /**
     * App-wide Coil ImageLoader. The network fetcher is bound to the same OkHttp
     * client the typed API uses.
     */
    val imageLoader: ImageLoader = ImageLoader.Builder(context.applicationContext)
        .components {
            // Image URLs go through the same OkHttpClient instance as the API. They therefore
            // share its connection pool and whatever interceptors ApiClient.httpClient installed.
            // Passing a separate client here would drop that shared configuration.
            add(OkHttpNetworkFetcherFactory(callFactory = { httpClient }))
        }
        .build()

    /** Auth/session repository. */
    val authRepository: AuthRepository = AuthRepository(api, securePrefs)

    /** Location provider. */
    val locationProvider: LocationProvider = LocationProvider(context.applicationContext)

    /** Attendance repository. */
    val attendanceRepository: AttendanceRepository = AttendanceRepository(api, locationProvider)

    /** App updater. */
    val appUpdater: AppUpdater = AppUpdater(context.applicationContext)

    /** Notifications. */
    val notificationsRepository: NotificationsRepository = NotificationsRepository(api)

    /** HR. */
    val hrRepository: HrRepository = HrRepository(api)

    /** Cash. */
    val cashRepository: CashRepository = CashRepository(api, cacheDir)

    /** Reference data. */
    val referenceRepository: ReferenceRepository = ReferenceRepository(api)

    /** Incidents. */
    val incidentsRepository: IncidentsRepository = IncidentsRepository(api, cacheDir)

    /** Security. */
    val securityRepository: SecurityRepository = SecurityRepository(api)

    /** Checklist. */
    val checklistRepository: ChecklistRepository = ChecklistRepository(api, cacheDir)

    /** Hala. */
    val halaRepository: HalaRepository = HalaRepository(api)

    /** Purchase. */
    val purchaseRepository: PurchaseRepository = PurchaseRepository(api, cacheDir)

    /** Float. */
    val floatRepository: FloatRepository = FloatRepository(api)

    /** Inspection. */
    val inspectionRepository: InspectionRepository = InspectionRepository(api, cacheDir)

    /** HR V2. */
    val hrV2Repository: HrV2Repository = HrV2Repository(api, cacheDir)

    /** Work tasks, receipts and water readings; unsent drafts last while the same user stays signed in. */
    val workRepository: WorkRepository = WorkRepository(api) { securePrefs.userName.orEmpty() }
}
