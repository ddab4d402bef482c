/*
 * Shows a blocking update screen with both version names and optional release notes, and runs a
 * download-then-install flow as a small state machine. The composable holds a remembered UiState
 * and renders a button, progress bar, installing spinner or error from it. Both buttons call
 * startDownload, which gets a reader and a writer lambda for that state so the coroutine can push
 * updates back into Compose. startDownload collects the updater's download flow and maps each
 * status onto a UiState, calling installApk once the download completes.
 */
package sa.braritra.portal.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.AppContainer
import sa.braritra.portal.core.update.DownloadStatus

/**
 * Screen that blocks the app until the user installs a newer release.
 *
 * The "Update Now" button kicks off an in-app download of the APK via
 * [AppUpdater]; on completion it hands off to the package installer.
 */
@Composable
fun ForceUpdateScreen(
    installedVersionName: String,
    latestVersionName: String,
    releaseNotes: String?,
    downloadUrl: String,
) {
    val context = LocalContext.current
    // Requires the application class to be JarPortalApp; any other Application type makes this
    // cast throw.
    val container = (context.applicationContext as JarPortalApp).container
    // The scope is tied to this composition, so leaving the screen cancels it and any download
    // collection launched in startDownload.
    val scope = rememberCoroutineScope()
    // Plain remember is not saved across activity recreation, so a configuration change resets the
    // screen to Idle.
    var state by remember { mutableStateOf<UiState>(UiState.Idle) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "⬆️",
            style = MaterialTheme.typography.displayLarge,
        )
        Text(
            text = stringResource(R.string.update_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.update_body),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.update_version_line, installedVersionName, latestVersionName),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Null, empty or whitespace-only notes are hidden; inside the branch releaseNotes is
        // smart-cast to String.
        if (!releaseNotes.isNullOrBlank()) {
            Text(
                text = releaseNotes,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 480.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        // Binding the state to s lets the Downloading and Failed branches read their fields
        // through a smart cast.
        when (val s = state) {
            UiState.Idle -> Button(
                onClick = { startDownload(scope, container, downloadUrl, { state }) { state = it } },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 400.dp)
                    .height(52.dp),
            ) { Text(stringResource(R.string.update_button_inapp)) }

            is UiState.Downloading -> {
                // A total of zero or less means the size is unknown, so there is no fraction. For
                // example, 5 MiB read of 20 MiB gives 0.25.
                val frac = if (s.total > 0) s.bytesRead.toFloat() / s.total.toFloat() else null
                // Converts bytes to MiB, so 3,145,728 bytes reads as 3.0.
                val mb = s.bytesRead / (1024f * 1024f)
                val mbTotal = if (s.total > 0) s.total / (1024f * 1024f) else null
                Text(
                    text = if (mbTotal != null) {
                        stringResource(R.string.update_downloading_progress, mb, mbTotal)
                    } else {
                        stringResource(R.string.update_downloading_indeterminate, mb)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A known fraction drives a determinate bar. The unknown-size case, including the
                // initial total of -1, shows an indeterminate one.
                if (frac != null) {
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier.fillMaxWidth().widthIn(max = 400.dp),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().widthIn(max = 400.dp))
                }
            }

            UiState.Installing -> {
                Text(
                    stringResource(R.string.update_installing),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().widthIn(max = 400.dp))
            }

            is UiState.Failed -> {
                // A null failure reason becomes an empty string in the message.
                Text(
                    text = stringResource(R.string.update_failed, s.reason.orEmpty()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
                // Retry runs the whole download again; the guard in startDownload lets it through
                // because the state is Failed, not Downloading.
                Button(
                    onClick = { startDownload(scope, container, downloadUrl, { state }) { state = it } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 400.dp)
                        .height(52.dp),
                ) { Text(stringResource(R.string.update_button_inapp)) }
            }
        }
    }
}

/**
 * The screen's phases. Downloading carries bytes read and a total that is zero or negative when
 * the size is unknown, and Failed carries an optional reason.
 */
private sealed class UiState {
    data object Idle : UiState()
    data class Downloading(val bytesRead: Long, val total: Long) : UiState()
    data object Installing : UiState()
    data class Failed(val reason: String?) : UiState()
}

/**
 * Reads state through current and writes it through update, so each call sees the latest value
 * rather than one captured when the click lambda was built.
 */
private fun startDownload(
    scope: CoroutineScope,
    container: AppContainer,
    downloadUrl: String,
    current: () -> UiState,
    update: (UiState) -> Unit,
) {
    // Ignore taps while a download is already running.
    if (current() is UiState.Downloading) return
    // Switching to Downloading before launching makes a second tap hit the guard above at once.
    // The total of -1 starts an indeterminate bar until the first progress event.
    update(UiState.Downloading(0L, -1L))
    scope.launch {
        // Collection suspends until the flow ends or the composition scope is cancelled; each
        // emitted status replaces the whole UiState.
        container.appUpdater.download(downloadUrl).collect { status ->
            when (status) {
                is DownloadStatus.Progress ->
                    update(UiState.Downloading(status.bytesRead, status.total))
                is DownloadStatus.Complete -> {
                    // Installing is set before installApk runs, so the spinner shows while the
                    // installer is being started.
                    update(UiState.Installing)
                    val ok = container.appUpdater.installApk(status.apk)
                    // On success the state stays Installing, leaving the spinner up with no
                    // button.
                    if (!ok) update(UiState.Failed("install_intent_failed"))
                }
                is DownloadStatus.Failed -> {
                    // Moving to Failed brings the retry button back.
                    update(UiState.Failed(status.reason))
                }
            }
        }
    }
}
