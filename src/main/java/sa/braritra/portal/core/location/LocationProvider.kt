/*
 * Finds one position. After a permission check, it tries GPS and then network, skipping any
 * provider that is disabled. Each provider is asked for a fresh fix for up to 15 seconds; failing
 * that, its last known fix is used if it is under two minutes old. The first fix found becomes
 * LocationResult.Available. Without permission the result is PermissionDenied, and with no fix
 * from any provider it is Unavailable.
 */
package sa.braritra.portal.core.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Current position from the phone's own LocationManager: a fresh fix, or a recent last-known one. */
class LocationProvider(context: Context) {

    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    suspend fun currentLocation(): LocationResult {
        val fine = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            return LocationResult.PermissionDenied
        }
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        for (provider in providers) {
            // On timeout, withTimeoutOrNull cancels fresh(), which cancels the system request
            // through the signal; a null fresh fix also falls back to lastKnown.
            val fix = withTimeoutOrNull(15_000L) { fresh(provider) } ?: lastKnown(provider)
            if (fix != null) return fix.toResult()
        }
        return LocationResult.Unavailable
    }

    private fun lastKnown(provider: String): Location? = try {
        // A fix 120000 ms or older by the wall clock counts as no fix.
        manager.getLastKnownLocation(provider)?.takeIf { System.currentTimeMillis() - it.time < 2 * 60_000L }
    } catch (e: SecurityException) {
        null
    }

    private suspend fun fresh(provider: String): Location? = suspendCancellableCoroutine { cont ->
        val signal = CancellationSignal()
        cont.invokeOnCancellation { signal.cancel() }
        try {
            LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(appContext)) {
                // isActive stops a late callback from resuming a coroutine the timeout has already
                // cancelled.
                if (cont.isActive) cont.resume(it)
            }
        } catch (e: SecurityException) {
            // If permission is revoked between the check and this call, there is no fresh fix and
            // lastKnown is tried next.
            cont.resume(null)
        }
    }

    private fun Location.toResult() = LocationResult.Available(
        lat = latitude,
        lng = longitude,
        accuracy = if (hasAccuracy()) accuracy.toDouble() else null,
        isMock = if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider,
    )
}
