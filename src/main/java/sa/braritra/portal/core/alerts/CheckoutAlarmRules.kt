package sa.braritra.portal.core.alerts

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pure, Android-free decision helpers for the employee own-checkout alarm.
 *
 * A visit is eligible only when it can be verified that the loaded row belongs to the
 * same saved record. Uncertain or missing data is treated as NOT eligible.
 */
object CheckoutAlarmRules {

    /** Minimal projection of the cached visit row needed for eligibility. */
    data class Row(val id: String, val checkedIn: Boolean, val checkedOut: Boolean)

    enum class Eligibility {
        /** Cached row matches the saved id and is checked-in + open. */
        OPEN_MATCH,

        /** Cached row matches the saved id but the visit already has a checkout. */
        CHECKED_OUT_MATCH,

        /** No saved id, no row, mismatched ids or not checked in → not eligible. */
        UNVERIFIED,
    }

    /**
     * Pure corroboration. Eligible only when there is a saved id, a row, the ids match,
     * and the row is a checked-in visit. Never defaults to eligible.
     */
    fun eligibility(expectedId: String?, row: Row?): Eligibility {
        // A blank id counts as missing, so a row with an empty id can never match.
        if (expectedId.isNullOrBlank() || row == null) return Eligibility.UNVERIFIED
        if (row.id != expectedId) return Eligibility.UNVERIFIED
        // This runs before the checkout test, so a row marked checked-out but never checked-in is
        // UNVERIFIED, not CHECKED_OUT_MATCH.
        if (!row.checkedIn) return Eligibility.UNVERIFIED
        return if (row.checkedOut) Eligibility.CHECKED_OUT_MATCH else Eligibility.OPEN_MATCH
    }

    /**
     * Corroborate [expectedId] against the row returned by [loadRow], bounded by [timeoutMs].
     * Any timeout / exception / null result is treated as UNVERIFIED. A null or blank
     * [expectedId] short-circuits to UNVERIFIED without calling [loadRow].
     */
    suspend fun verify(
        expectedId: String?,
        timeoutMs: Long = 2500L,
        loadRow: suspend () -> Row?,
    ): Eligibility {
        // Returns before loadRow, so no load is started without an id.
        if (expectedId.isNullOrBlank()) return Eligibility.UNVERIFIED
        val row = try {
            // withTimeoutOrNull returns null once timeoutMs passes, so a slow load becomes a
            // missing row rather than an error.
            withTimeoutOrNull(timeoutMs) { loadRow() }
        } catch (e: CancellationException) {
            // The caller was cancelled: it stops rather than acting on an unverified row.
            throw e
        } catch (e: Exception) {
            // A failed load counts as a missing row.
            null
        }
        return eligibility(expectedId, row)
    }
}
