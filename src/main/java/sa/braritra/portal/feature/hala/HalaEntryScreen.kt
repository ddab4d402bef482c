/*
 * Builds a full-screen Compose form for recording received items as lines of type and quantity,
 * plus a main photo and a note, and submits them through HalaEntryViewModel. HalaEntryScreen takes
 * the repository from the application container, creates the view model, observes its state and
 * shows one of four views: success, a loading spinner, a load error with retry, or the form. The
 * camera helper writes each picture into a new cache file exposed through FileProvider and hands
 * back both the file and its uri. The screen keeps the file for upload and the uri for the
 * preview, and passes the file with the cache directory to submit. Errors arrive as string keys
 * and are mapped to localized messages.
 */
package sa.braritra.portal.feature.hala

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil3.compose.AsyncImage
import java.io.File
import java.util.Locale
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.data.model.HalaTypeDto

@Composable
fun HalaEntryScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The cast assumes the application object is JarPortalApp; any other Application class makes
    // this throw ClassCastException.
    val container = (ctx.applicationContext as JarPortalApp).container
    // Plain remember keeps one view model for as long as this composition lives, but it is not
    // saved, so an activity recreation builds a new one with fresh state.
    val vm = remember { HalaEntryViewModel(container.halaRepository) }
    val s by vm.state.collectAsState()

    // Captured main photo: the file is uploaded, the uri is shown as a preview.
    var photoFile by remember { mutableStateOf<File?>(null) }
    // These two use plain remember, unlike the pending file in rememberCameraCapture, which uses
    // rememberSaveable. A captured photo therefore drops out of the form when the activity is
    // recreated.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    // photoFile stays null until a capture succeeds, and that null is what submit receives if the
    // user never took a photo.
    val capture = rememberCameraCapture(ctx) { f, u -> photoFile = f; photoUri = u }

    Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { Text("✕") }
                Text(
                    stringResource(R.string.hala_entry_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
            }

            when {
                // The order of the branches matters. A receipt id wins over everything, then
                // loading, then a load error, and the form shows only when none of these holds.
                s.doneReceiptId != null -> SuccessView(onClose)
                s.loadingTypes -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                s.loadError != null -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ErrorBanner(stringResource(R.string.hala_types_load_error))
                    // Retry calls loadTypes again; this branch stays on screen until the state no
                    // longer carries loadError.
                    Button(onClick = vm::loadTypes) { Text(stringResource(R.string.hala_retry)) }
                }
                else -> FormBody(
                    s = s,
                    vm = vm,
                    photoUri = photoUri,
                    onCapture = capture,
                    onSubmit = { vm.submit(photoFile, ctx.cacheDir) },
                )
            }
        }
    }
}

@Composable
private fun FormBody(
    s: HalaEntryUiState,
    vm: HalaEntryViewModel,
    photoUri: Uri?,
    onCapture: () -> Unit,
    onSubmit: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ─── Lines ───
        Text(
            stringResource(R.string.hala_items_received),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // idx only feeds the "#n" label. Every callback addresses the line by line.key, so an edit
        // still hits the right line after earlier lines are removed.
        s.lines.forEachIndexed { idx, line ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "#${idx + 1}",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.weight(1f),
                        )
                        // The remove button is hidden on a single line, so this screen can never
                        // remove the last remaining line.
                        if (s.lines.size > 1) {
                            TextButton(onClick = { vm.removeLine(line.key) }) { Text("✕") }
                        }
                    }
                    TypeDropdown(
                        types = s.types,
                        selectedId = line.halaTypeId,
                        onSelect = { vm.setType(line.key, it) },
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = line.quantity,
                            onValueChange = { vm.setQuantity(line.key, it) },
                            label = { Text(stringResource(R.string.hala_quantity)) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f),
                        )
                        // unitFor receives the line's type id, which is still null before a type
                        // is chosen. A blank result hides the unit label entirely.
                        val unit = vm.unitFor(line.halaTypeId)
                        if (unit.isNotBlank()) {
                            Text(unit, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
        OutlinedButton(onClick = vm::addLine, modifier = Modifier.fillMaxWidth()) {
            Text("+ إضافة صنف")
        }

        // ─── Photo ───
        Text(
            stringResource(R.string.hala_photo_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.hala_photo_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(onClick = onCapture, modifier = Modifier.fillMaxWidth()) {
            // After the first successful capture the same button reads as retake; a new capture
            // replaces both the file and the preview.
            Text(stringResource(if (photoUri != null) R.string.hala_photo_retake else R.string.hala_photo_take))
        }
        if (photoUri != null) {
            AsyncImage(
                model = photoUri,
                contentDescription = stringResource(R.string.hala_photo_desc),
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }

        OutlinedTextField(
            value = s.note,
            onValueChange = vm::setNote,
            label = { Text(stringResource(R.string.hala_notes)) },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )

        // s.error holds a key, not display text. Known keys map to specific messages, and anything
        // else falls back to the generic message with the key inserted.
        s.error?.let { ErrorBanner(halaErrorMessage(it)) }

        // The button is disabled while submitting, so repeated taps cannot start a second submit
        // from this screen.
        Button(
            onClick = onSubmit,
            enabled = !s.submitting,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (s.submitting) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.padding(end = 8.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            }
            Text(stringResource(R.string.hala_save))
        }
    }
}

@Composable
private fun TypeDropdown(types: List<HalaTypeDto>, selectedId: String?, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // A null selectedId, or an id missing from the loaded types, gives null here, and the button
    // then shows the choose-type prompt.
    val selected = types.firstOrNull { it.id == selectedId }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text(selected?.let { halaName(it.nameAr, it.nameEn) } ?: stringResource(R.string.hala_choose_type), Modifier.weight(1f))
            Text("▾")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item shows the localized name, followed by the unit in parentheses when the
            // unit is not blank, e.g. unit "kg" gives "name  (kg)". Picking an item reports its id
            // and closes the menu.
            types.forEach { t ->
                DropdownMenuItem(
                    text = { Text(halaName(t.nameAr, t.nameEn) + if (t.unit.isBlank()) "" else "  (${t.unit})") },
                    onClick = { onSelect(t.id); expanded = false },
                )
            }
        }
    }
}

@Composable
private fun SuccessView(onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("✅", style = MaterialTheme.typography.displayMedium)
        Text(
            stringResource(R.string.hala_success),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Done does nothing but call onClose; this screen does not reset the view model state.
        Button(onClick = onClose) { Text(stringResource(R.string.hala_done)) }
    }
}

@Composable
private fun ErrorBanner(message: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFEE2E2), modifier = Modifier.fillMaxWidth()) {
        Text(message, color = Color(0xFF991B1B), modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

// Stable error KEY → localized message.
@Composable
private fun halaErrorMessage(code: String): String = when (code) {
    "main_photo_required" -> stringResource(R.string.hala_err_photo_required)
    "no_items" -> stringResource(R.string.hala_err_no_items)
    "items_invalid_json", "no_items_server", "items_missing" -> stringResource(R.string.hala_err_items_invalid)
    "no_open_shift" -> stringResource(R.string.hala_err_no_open_shift)
    else -> stringResource(R.string.hala_err_generic, code)
}

/**
 * English is used only when the default locale's language is "en" and en is not blank. For
 * example, locale "en" with en = null returns ar, and any other locale returns ar.
 */
fun halaName(ar: String, en: String?): String =
    if (Locale.getDefault().language == "en" && !en.isNullOrBlank()) en else ar

/** Camera capture helper: shoots into a cache file shared through the FileProvider. */
@Composable
private fun rememberCameraCapture(
    context: Context,
    onCaptured: (File, Uri) -> Unit,
): () -> Unit {
    // rememberSaveable keeps the pending file and uri across activity recreation while the camera
    // app is in front, so the result callback can still find them when it returns.
    var currentFile by rememberSaveable { mutableStateOf<File?>(null) }
    var currentUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        if (ok) {
            // The values are read into locals so each one is checked once against a stable
            // snapshot of the saved state.
            val f = currentFile; val u = currentUri
            // onCaptured runs only when the camera reports success and the file exists with
            // nonzero length. A cancelled or empty capture leaves the previous photo untouched.
            if (f != null && u != null && f.exists() && f.length() > 0) onCaptured(f, u)
        }
    }
    // The lambda is keyed on context and launcher, so it is rebuilt only when one of them changes.
    return remember(context, launcher) {
        {
            val ts = System.currentTimeMillis()
            // The current time in milliseconds gives each capture its own file name, e.g.
            // hala_1700000000000.jpg, so a retake never writes into the file already held by the
            // screen.
            val file = File(context.cacheDir, "hala_$ts.jpg")
            val authority = "${context.packageName}.fileprovider"
            // The authority must match a FileProvider whose paths cover cacheDir; if not,
            // getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(context, authority, file)
            // Both values are stored before launch because the result callback reads them back
            // instead of receiving the file itself.
            currentFile = file
            currentUri = uri
            launcher.launch(uri)
        }
    }
}
