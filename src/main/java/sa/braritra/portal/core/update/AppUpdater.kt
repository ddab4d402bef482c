package sa.braritra.portal.core.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an APK to the app's external files dir and hands it off to the
 * system installer via FileProvider. The flow emits a stream of
 * `DownloadStatus` updates.
 */
class AppUpdater(private val context: Context) {

    private val http: OkHttpClient = OkHttpClient.Builder().build()

    /**
     * Returns a cold flow of DownloadStatus, running on the IO dispatcher.
     */
    fun download(url: String): Flow<DownloadStatus> = flow {
        val req = Request.Builder().url(url).build()
        val response = try {
            http.newCall(req).execute()
        } catch (e: Exception) {
            emit(DownloadStatus.Failed(e.message ?: "network"))
            return@flow
        }
        response.use { resp ->
            if (!resp.isSuccessful) { emit(DownloadStatus.Failed("http_${resp.code}")); return@flow }

            val body = resp.body ?: run { emit(DownloadStatus.Failed("empty")); return@flow }
            val total = body.contentLength()
            val outDir = File(context.getExternalFilesDir(null), "updates").apply { if (!exists()) mkdirs() }
            val target = File(outDir, "jar-portal-latest.apk")
            if (target.exists()) target.delete()

            // Failures while reading the body or writing the file are reported
            // as Failed, with 'io_error' when the exception has no message.
            try {
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var bytesRead = 0L
                        while (input.read(buf).also { read = it } != -1) {
                            output.write(buf, 0, read)
                            bytesRead += read
                            emit(DownloadStatus.Progress(bytesRead, total))
                        }
                    }
                }
                emit(DownloadStatus.Complete(target))
            } catch (e: Exception) {
                emit(DownloadStatus.Failed(e.message ?: "io_error"))
            }
        }
    }.flowOn(Dispatchers.IO)

    fun installApk(apk: File): Boolean {
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
