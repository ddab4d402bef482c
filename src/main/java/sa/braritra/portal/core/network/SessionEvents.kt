package sa.braritra.portal.core.network

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** پخش‌کنندهٔ رویداد انقضای نشست (سراسری) — TokenAuthenticator آن را منتشر می‌کند. */
object SessionEvents {
    /**
     * One buffer slot lets tryEmit succeed with no active collector; with the buffer full a
     * further event is dropped, not blocking the network thread.
     */
    private val _expired = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val expired: SharedFlow<String> = _expired.asSharedFlow()
    fun emitExpired(code: String) { _expired.tryEmit(code) }
}
