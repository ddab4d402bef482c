/*
 * Wraps the mobile API's attendance calls with a device location fix and turns each result into a
 * value the caller can branch on. Check-in and check-out follow the same path. They get a location
 * and stop early on denied permission or no fix. Then they send the coordinates and the mock flag,
 * and map a thrown call, an empty body, success or an HTTP error into an AttendanceOutcome. Error
 * bodies go through parseError, which decodes them with the lenient errorJson. loadToday instead
 * turns a thrown call or a missing body into null.
 */
package sa.braritra.portal.data.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import sa.braritra.portal.core.location.LocationProvider
import sa.braritra.portal.core.location.LocationResult
import sa.braritra.portal.data.api.MobileApi
import sa.braritra.portal.data.model.CheckInRequest
import sa.braritra.portal.data.model.CheckOutRequest

/**
 * Thin layer over [MobileApi] + the platform location provider. It folds network
 * failures and error bodies into typed [AttendanceOutcome] values so the
 * ViewModel never has to parse an error body itself.
 */
class AttendanceRepository(
    private val api: MobileApi,
    private val locationProvider: LocationProvider,
) {
    /**
     * ignoreUnknownKeys lets error bodies carry fields beyond ParsedError; otherwise decoding
     * would fail and the code would fall back to http_<code>.
     */
    private val errorJson = Json { ignoreUnknownKeys = true }

    suspend fun loadToday(): TodaySnapshot? {
        // A thrown call and an absent body both give null, so callers cannot tell a network
        // failure from an empty reply.
        val response = runCatching { api.attendanceToday() }.getOrNull() ?: return null
        val body = response.body() ?: return null
        return TodaySnapshot(
            today = body.today,
            attendance = body.attendance,
            branch = body.branch,
            shift = body.shift,
        )
    }

    suspend fun checkIn(): AttendanceOutcome {
        // The location is resolved before any request, so both failure cases return without
        // touching the network.
        val location = when (val loc = locationProvider.currentLocation()) {
            is LocationResult.Available -> loc
            LocationResult.PermissionDenied -> return AttendanceOutcome.PermissionDenied
            LocationResult.Unavailable -> return AttendanceOutcome.LocationUnavailable
        }

        // The return inside getOrElse exits checkIn itself, so any exception from the call becomes
        // Error("network").
        val response = runCatching {
            api.checkIn(
                CheckInRequest(
                    lat = location.lat,
                    lng = location.lng,
                    accuracy = location.accuracy,
                    mockLocationFlag = location.isMock,
                ),
            )
        }.getOrElse { return AttendanceOutcome.Error("network") }

        if (response.isSuccessful) {
            val body = response.body() ?: return AttendanceOutcome.Error("empty")
            // Check-in success reports the branch's nameAr, which is null when no branch is
            // returned. Check-out success reports outsideGeofence and distanceM instead.
            return AttendanceOutcome.Success(
                attendance = body.attendance,
                branchName = body.branch?.nameAr,
                flagged = body.flagged,
            )
        }
        // A null error body reaches parseError as null and becomes http_<code>.
        return parseError(response.errorBody()?.string(), response.code())
    }

    suspend fun checkOut(): AttendanceOutcome {
        val location = when (val loc = locationProvider.currentLocation()) {
            is LocationResult.Available -> loc
            LocationResult.PermissionDenied -> return AttendanceOutcome.PermissionDenied
            LocationResult.Unavailable -> return AttendanceOutcome.LocationUnavailable
        }

        val response = runCatching {
            api.checkOut(
                CheckOutRequest(
                    lat = location.lat,
                    lng = location.lng,
                    accuracy = location.accuracy,
                    mockLocationFlag = location.isMock,
                ),
            )
        }.getOrElse { return AttendanceOutcome.Error("network") }

        if (response.isSuccessful) {
            val body = response.body() ?: return AttendanceOutcome.Error("empty")
            return AttendanceOutcome.Success(
                attendance = body.attendance,
                flagged = body.flagged,
                outsideGeofence = body.outsideGeofence,
                distanceM = body.distanceM,
            )
        }
        return parseError(response.errorBody()?.string(), response.code())
    }

    /** Reads the JSON error body and maps known error codes; falls back to `http_<code>`. */
    private fun parseError(raw: String?, http: Int): AttendanceOutcome {
        if (raw == null) return AttendanceOutcome.Error("http_$http")
        val parsed = runCatching { errorJson.decodeFromString<ParsedError>(raw) }.getOrNull()
        // For example, a 403 with {"error":"outside_geofence","distanceM":350} gives
        // OutsideGeofence(350, 0, null), since missing numbers default to 0. {"error":"x"} gives
        // Error("x"), and unparseable text gives Error("http_403").
        if (parsed?.error == "outside_geofence") {
            return AttendanceOutcome.OutsideGeofence(
                distanceM = parsed.distanceM ?: 0,
                radiusM = parsed.radiusM ?: 0,
                branchName = parsed.branchName,
            )
        }
        return AttendanceOutcome.Error(parsed?.error ?: "http_$http")
    }

    /**
     * Every field is nullable with a default, so partial or unrelated JSON objects still decode.
     */
    @Serializable
    private data class ParsedError(
        val error: String? = null,
        val distanceM: Int? = null,
        val radiusM: Int? = null,
        val branchName: String? = null,
    )
}
