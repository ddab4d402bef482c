/*
 * Results of AppUpdater.download: Progress after each written chunk, then Complete or Failed.
 */
package sa.braritra.portal.core.update

import java.io.File

sealed interface DownloadStatus {
    /**
     * total is the body's contentLength, which is -1 when the length is unknown.
     */
    data class Progress(val bytesRead: Long, val total: Long) : DownloadStatus
    data class Complete(val apk: File) : DownloadStatus
    data class Failed(val reason: String) : DownloadStatus
}
