/*
 * Shows a banner that offers a newer release, downloads it and hands the finished file to the
 * installer. Three remembered values (downloading, progress, failed) hold the download state, and
 * each branch of the layout reads them to choose between a progress bar, an error with a retry
 * button, or the initial update button. startUpdate collects the download status flow in a
 * coroutine tied to this composition and writes those values. Dismissing goes back to the caller
 * through onDismiss.
 */
package sa.braritra.portal.feature.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sa.braritra.portal.BuildConfig
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.update.DownloadStatus
import sa.braritra.portal.data.model.AppReleaseInfo

/**
 * Non-blocking banner offering to download and install a newer release.
 */
@Composable
fun UpdateBanner(
    release: AppReleaseInfo,
    onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // The cast needs the application object to be a JarPortalApp, because that object is where the
  // shared container that holds appUpdater lives.
  val container = (context.applicationContext as JarPortalApp).container
  val scope = rememberCoroutineScope()

  // These values survive recomposition; downloading also blocks a second start and disables
  // dismiss, and a non-null failed selects the retry branch.
  var downloading by remember { mutableStateOf(false) }
  var progress by remember { mutableStateOf(0f) }
  var failed by remember { mutableStateOf<String?>(null) }

  // The early return stops a second collection of the same download when the button is tapped
  // twice; resetting progress and failed first keeps an earlier error or a stale fraction from
  // showing.
  fun startUpdate() {
    if (downloading) return
    downloading = true
    progress = 0f
    failed = null
    // rememberCoroutineScope cancels this coroutine, and with it the collection, when the banner
    // leaves composition.
    scope.launch {
      // Progress is the fraction read, e.g. 2,500,000 of 10,000,000 bytes gives 0.25; a total of
      // zero or less gives 0 rather than a division by zero.
      container.appUpdater.download(release.downloadUrl).collect { status ->
        when (status) {
          is DownloadStatus.Progress ->
            progress =
                if (status.total > 0) status.bytesRead / status.total.toFloat() else 0f
          is DownloadStatus.Complete -> {
            // downloading is cleared only after installApk returns, so the progress branch stays
            // visible until then.
            container.appUpdater.installApk(status.apk)
            downloading = false
          }
          is DownloadStatus.Failed -> {
            failed = status.reason
            downloading = false
          }
        }
      }
    }
  }

  Column(
      modifier =
          Modifier.fillMaxWidth()
              .widthIn(max = 480.dp)
              .padding(horizontal = 16.dp)
              .clip(RoundedCornerShape(12.dp))
              .background(Color(0xFFFFFBEB))
              .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(text = "⬆️", style = MaterialTheme.typography.titleMedium)
      Text(
          text = stringResource(R.string.update_banner_title),
          style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.weight(1f),
          color = Color(0xFF92400E),
      )
      // Dismiss is disabled while a download runs, so the banner cannot be closed mid-transfer.
      TextButton(onClick = onDismiss, enabled = !downloading) {
        Text(text = stringResource(R.string.update_banner_dismiss))
      }
    }
    // The installed version, then the release's.
    Text(
        text = stringResource(R.string.update_banner_body, BuildConfig.VERSION_NAME, release.latestVersionName),
        style = MaterialTheme.typography.bodyMedium, color = Color(0xFF78350F),
    )

    // downloading is checked first, and failed is also cleared when a download starts, so the
    // error branch never shows during a transfer.
    if (downloading) {
      LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
      // The fraction is scaled to a percentage for the string, e.g. 0.25 becomes 25.0.
      Text(
          text = stringResource(R.string.update_downloading_progress_short, progress * 100),
          style = MaterialTheme.typography.labelSmall,
      )
    } else if (failed != null) {
      // failed is a delegated property, so Kotlin cannot smart-cast it and the elvis supplies a
      // non-null argument.
      Text(
          text = stringResource(R.string.update_failed, failed ?: ""),
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.bodySmall,
      )
      // Retry calls the same startUpdate, which clears the error and starts the download over from
      // zero.
      Button(
          onClick = ::startUpdate,
          modifier = Modifier.fillMaxWidth(),
          colors = ButtonDefaults.buttonColors(
              containerColor = Color(0xFF92400E),
              contentColor = Color.White,
          ),
      ) { Text(stringResource(R.string.update_retry)) }
    } else {
      Button(
          onClick = ::startUpdate,
          modifier = Modifier.fillMaxWidth(),
          colors = ButtonDefaults.buttonColors(
              containerColor = Color(0xFF92400E),
              contentColor = Color.White,
          ),
      ) { Text(stringResource(R.string.update_button)) }
    }
  }
}
