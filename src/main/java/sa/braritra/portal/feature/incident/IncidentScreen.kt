/*
 * Gates the app's normal content behind a mandatory incident report form. IncidentBlocker builds a
 * view model from the application container and loads it once. It then shows a spinner, the
 * wrapped content, or the form, depending on whether the loaded data holds a pending incident.
 * IncidentForm keeps no state of its own: it renders IncidentState and forwards every edit, the
 * location request, the photo and the submit through callbacks into the view model. When the view
 * model reports submitted, load runs again, and the wrapper returns to its content once no
 * incident is pending. rememberPhotoCapture and formatKsaTime are helpers for the photo step and
 * for the banner's expected end time.
 */
package sa.braritra.portal.feature.incident

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil3.compose.AsyncImage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.data.model.IncidentCategory
import sa.braritra.portal.data.model.IncidentItem

/**
 * Mandatory off-work reason flow. Wraps the normal content: when a pending incident is reported,
 * the user can only fill in this form (back is blocked); once submitted the state is reloaded and
 * the wrapper shows the normal content again.
 */
@Composable
fun IncidentBlocker(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val container = (context.applicationContext as JarPortalApp).container
    // Held by a plain remember with no keys, so the view model and its state live only as long as
    // this composition and are rebuilt if the composition is recreated.
    val vm = remember { IncidentViewModel(container.incidentsRepository, container.locationProvider) }
    val state by vm.state.collectAsState()

    // Keyed on Unit, so the initial load runs once when the blocker enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.load() }

    val pending = state.data?.incident
    if (pending == null) {
        // The spinner appears only while loading with no data yet. A reload that already has data
        // keeps showing the content, and a finished load that produced no data falls through to
        // the content rather than blocking it.
        if (state.loading && state.data == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.incident_loading))
                }
            }
        } else {
            content()
        }
    } else {
        // Pending incident → full-screen, non-dismissible.
        BackHandler(enabled = true) { /* blocked until submitted */ }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // state.data is known to be non-null here because pending was read from it.
            IncidentForm(
                incident = pending,
                categories = state.data!!.categories,
                state = state,
                onCategorySelected = vm::setCategory,
                onReasonChanged = vm::setReason,
                onCaptureLocation = vm::captureLocation,
                onPhotoCaptured = { f, u -> vm.setPhoto(f, u) },
                onSubmit = vm::submit,
            )
        }
        // After a successful submit, re-run load() so the wrapper switches to unlocked content.
        LaunchedEffect(state.submitted) { if (state.submitted) { vm.load(); } }
    }
}

/**
 * Renders the report form purely from state and the passed-in incident, with no state of its own
 * beyond scrolling and the photo launcher. Submit is enabled only when a category is chosen, the
 * trimmed reason is non-empty and both coordinates are present; the photo is optional.
 */
@Composable
private fun IncidentForm(
    incident: IncidentItem,
    categories: List<IncidentCategory>,
    state: IncidentState,
    onCategorySelected: (String) -> Unit,
    onReasonChanged: (String) -> Unit,
    onCaptureLocation: () -> Unit,
    onPhotoCaptured: (File, Uri) -> Unit,
    onSubmit: () -> Unit,
) {
    val scroll = rememberScrollState()
    val context = LocalContext.current
    // Only the language code "en" selects English labels and hints; every other language, not just
    // Arabic, gets the Arabic text.
    val locale = Locale.getDefault().language
    // This status replaces the expected-end-time intro with the more-info intro and allows the
    // owner's note to appear.
    val needsInfo = incident.status == "NEEDS_MORE_INFO"

    val capturePhoto = rememberPhotoCapture(context = context, onCaptured = onPhotoCaptured)

    // Null when no category is chosen or the chosen id is not in the list, which makes the reason
    // field fall back to the default hint.
    val selected = remember(state.categoryId, categories) { categories.firstOrNull { it.id == state.categoryId } }
    // For example, a reason of "   " trims to empty and keeps the button disabled even with a
    // category and a location set.
    val canSubmit = !state.submitting && state.categoryId != null && state.reason.trim().isNotEmpty() &&
        state.lat != null && state.lng != null

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ─ Banner
        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFFEF3C7), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("⏰", style = MaterialTheme.typography.displaySmall)
                Text(stringResource(R.string.incident_title),
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                    color = Color(0xFF92400E))
                // The normal intro embeds the expected end time as HH:mm in Riyadh time, or the
                // raw string if it cannot be parsed.
                Text(
                    if (needsInfo) stringResource(R.string.incident_needs_more_info_intro)
                    else stringResource(R.string.incident_intro, formatKsaTime(incident.expectedEndAt)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFF78350F),
                )
                // The note is shown only in the more-info state and only if it has non-whitespace
                // text.
                if (needsInfo && !incident.ownerNote.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.incident_owner_note_label) + ": ${incident.ownerNote}",
                        style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold,
                        color = Color(0xFF92400E),
                    )
                }
            }
        }

        // ─ Category picker
        Text(stringResource(R.string.incident_category_label),
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Resolves to the index-based helper at the end of this file. Chips are disabled
            // during submission so the category cannot change mid-request.
            items(categories) { cat ->
                FilterChip(
                    selected = cat.id == state.categoryId,
                    onClick = { onCategorySelected(cat.id) },
                    label = { Text(if (locale == "en") cat.labelEn else cat.labelAr) },
                    enabled = !state.submitting,
                )
            }
        }

        // ─ Reason text
        Text(stringResource(R.string.incident_reason_label),
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = state.reason, onValueChange = onReasonChanged,
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                val hint = if (locale == "en") selected?.reasonHintEn else selected?.reasonHintAr
                Text(hint ?: stringResource(R.string.incident_reason_hint_default))
            },
            minLines = 3,
        )

        // ─ Location
        Text(stringResource(R.string.incident_location_label),
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        // Disabled while a capture is running, so repeated taps cannot start overlapping location
        // requests.
        Button(
            onClick = onCaptureLocation,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.capturingLocation,
        ) {
            Text(
                if (state.capturingLocation) stringResource(R.string.incident_location_capturing)
                else stringResource(R.string.incident_location_capture),
            )
        }
        // A location error wins over captured coordinates. The success box checks only lat, so it
        // relies on lat and lng being set together.
        if (state.locationError != null) {
            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFEE2E2), modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.incident_err_location),
                    modifier = Modifier.padding(12.dp),
                    color = Color(0xFF991B1B),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (state.lat != null) {
            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFDCFCE7), modifier = Modifier.fillMaxWidth()) {
                // A missing accuracy shows as 0 and fractions are truncated, e.g. 12.7f metres
                // displays as 12.
                Text(
                    stringResource(R.string.incident_location_captured, (state.accuracy ?: 0f).toInt()),
                    modifier = Modifier.padding(12.dp),
                    color = Color(0xFF166534),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // ─ Photo
        Text(stringResource(R.string.incident_photo_label),
            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        // The label depends on photoFile, while the preview below depends on photoUri; both are
        // set together by setPhoto.
        OutlinedButton(onClick = capturePhoto, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (state.photoFile == null) R.string.incident_photo_capture else R.string.incident_photo_change))
        }
        state.photoUri?.let {
            AsyncImage(
                model = it, contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(8.dp)),
            )
        }

        // Error display
        state.submitError?.let { errMessage ->
            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFEE2E2), modifier = Modifier.fillMaxWidth()) {
                // The raw error code is mapped to a user-facing message, using the current field
                // values to pick which one.
                Text(
                    incidentErrorMessage(errMessage, state),
                    modifier = Modifier.padding(12.dp),
                    color = Color(0xFF991B1B),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) {
            // The spinner sits inside the button beside the label instead of replacing it.
            if (state.submitting) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
            Text(
                if (state.submitting) stringResource(R.string.incident_submitting)
                else stringResource(R.string.incident_submit),
            )
        }
    }
}

/**
 * Checks run in order, so only the first missing field is named. With "validation_failed", no
 * category and an empty reason, the user sees only the category message. Any other code is passed
 * as the argument of the generic message.
 */
@Composable
private fun incidentErrorMessage(code: String, state: IncidentState): String = when {
    code == "validation_failed" && state.categoryId == null -> stringResource(R.string.incident_err_category)
    code == "validation_failed" && state.reason.trim().isEmpty() -> stringResource(R.string.incident_err_reason)
    code == "validation_failed" && (state.lat == null || state.lng == null) -> stringResource(R.string.incident_err_location)
    else -> stringResource(R.string.incident_err_generic, code)
}

/**
 * Launches the system camera into a cache file shared through the FileProvider and reports the
 * file and its uri once a non-empty photo was saved.
 */
@Composable
private fun rememberPhotoCapture(
    context: Context,
    onCaptured: (file: File, uri: Uri) -> Unit,
): () -> Unit {
    // Saved with the activity, so a capture still lands after the phone is turned meanwhile.
    val pendingFile = rememberSaveable { mutableStateOf<File?>(null) }
    val pendingUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = { saved ->
            if (saved) {
                val file = pendingFile.value; val uri = pendingUri.value
                // The camera can report success without writing anything, so the file must exist
                // and be non-empty before it is handed on.
                if (file != null && uri != null && file.exists() && file.length() > 0) {
                    onCaptured(file, uri)
                }
            }
        },
    )
    // Each call makes a new cache file named with the current millisecond time, so a retake never
    // overwrites the file of an earlier capture.
    return remember(context, launcher) {
        {
            val file = File(context.cacheDir, "incident_${System.currentTimeMillis()}.jpg")
            // FileProvider.getUriForFile throws if no provider with this authority is configured
            // for the cache directory.
            val authority = "${context.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, file)
            // Both values are stored before launching, because the result callback reads them back
            // instead of receiving them from the camera.
            pendingFile.value = file; pendingUri.value = uri
            launcher.launch(uri)
        }
    }
}

/**
 * Formats an ISO-8601 instant as hour and minute in Asia/Riyadh, which is UTC+3; e.g. an instant
 * at 14:30 UTC renders as "17:30". Any parse failure returns the input unchanged.
 */
private fun formatKsaTime(iso: String): String {
    return try {
        val instant = Instant.parse(iso)
        val ksa = instant.atZone(ZoneId.of("Asia/Riyadh"))
        DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()).format(ksa)
    } catch (e: Exception) {
        iso
    }
}

// Index-based items over the category list.
private inline fun LazyListScope.items(
    list: List<IncidentCategory>,
    crossinline itemContent: @Composable (IncidentCategory) -> Unit,
) {
    // Delegates to LazyListScope's count-based items and maps each index back to its element.
    items(list.size) { index -> itemContent(list[index]) }
}
