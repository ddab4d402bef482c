package sa.braritra.portal.core.alerts

/**
 * Tracks the single current checkout-alarm ticket and the attendance ids already checked out.
 *
 * Each new ticket gets a higher generation; operations that carry a generation are ignored once a
 * newer ticket or a checkout has replaced the one they refer to.
 */
internal class CheckoutAlarmLifecycle {
    enum class Phase { PENDING, RINGING, FALLBACK }
    enum class Upgrade { QUEUED, SUPPRESSED, STALE }
    enum class Observation { KEEP, CANCELLED, STALE }

    data class Ticket(val generation: Long, val attendanceId: String, val phase: Phase)

    private var sequence = 0L
    private val checkedOut = LinkedHashSet<String>()
    var current: Ticket? = null
        private set

    /**
     * Blank or already checked-out ids return null and keep the current ticket; otherwise any
     * current ticket is replaced and the generation increases.
     */
    fun begin(id: String?): Ticket? =
        if (id.isNullOrBlank() || id in checkedOut) null
        else Ticket(++sequence, id, Phase.PENDING).also { current = it }

    fun isCurrent(generation: Long): Boolean = current?.generation == generation
    /**
     * Only a pending ticket of this generation starts ringing, so a repeated call returns false.
     */
    fun activate(generation: Long): Boolean =
        current?.takeIf {
            it.generation == generation && it.phase == Phase.PENDING && it.attendanceId !in checkedOut
        }
            ?.also { current = it.copy(phase = Phase.RINGING) } != null

    /** Marks the ticket as fallback; a ticket in this phase can no longer be activated. */
    fun fallback(generation: Long): Boolean =
        current?.takeIf { it.generation == generation }
            ?.also { current = it.copy(phase = Phase.FALLBACK) } != null

    fun upgrade(generation: Long, fresh: CheckoutAlarmRules.Eligibility): Upgrade {
        val t = current ?: return Upgrade.STALE
        // Only a fallback ticket of the given generation can be upgraded.
        if (t.generation != generation || t.phase != Phase.FALLBACK) return Upgrade.STALE
        return when (fresh) {
            CheckoutAlarmRules.Eligibility.OPEN_MATCH -> {
                if (t.attendanceId in checkedOut) { current = null; Upgrade.SUPPRESSED }
                else { current = Ticket(++sequence, t.attendanceId, Phase.PENDING); Upgrade.QUEUED }
            }
            CheckoutAlarmRules.Eligibility.CHECKED_OUT_MATCH -> {
                checkout(t.attendanceId, generation); Upgrade.SUPPRESSED
            }
            else -> { current = null; Upgrade.SUPPRESSED }
        }
    }

    fun observe(generation: Long, fresh: CheckoutAlarmRules.Eligibility): Observation {
        // Phase is not checked here; any ticket with this generation is observed.
        val t = current?.takeIf { it.generation == generation } ?: return Observation.STALE
        return when (fresh) {
            CheckoutAlarmRules.Eligibility.OPEN_MATCH -> Observation.KEEP
            CheckoutAlarmRules.Eligibility.CHECKED_OUT_MATCH -> {
                checkout(t.attendanceId, generation); Observation.CANCELLED
            }
            else -> { cancel(generation); Observation.CANCELLED }
        }
    }

    /** Marks [id] as checked out and clears the current ticket when it belongs to that id. */
    fun checkout(id: String?, expectedGeneration: Long? = null): Ticket? {
        if (id.isNullOrBlank()) return null
        // With a stale generation, the id is not recorded.
        if (expectedGeneration != null && current?.generation != expectedGeneration) return null
        // The id is remembered even when it is not the current ticket; the set keeps at most 256 ids.
        checkedOut.add(id)
        // LinkedHashSet keeps insertion order, so the earliest added id is removed first;
        // re-adding an id keeps its original position.
        if (checkedOut.size > 256) checkedOut.remove(checkedOut.first())
        val t = current ?: return null
        if (t.attendanceId != id) return null
        current = null
        return t
    }

    fun cancel(generation: Long): Ticket? =
        current?.takeIf { it.generation == generation }?.also { current = null }
}
