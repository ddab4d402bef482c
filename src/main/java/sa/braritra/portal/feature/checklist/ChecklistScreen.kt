/*
 * Gates the app behind a mandatory checklist: ChecklistBlocker reads one ChecklistViewModel state
 * and picks one of three screens, in priority order: confirmation, pending form, or the normal
 * content. The form is stateless. It gets the pending instance, the entered values, photos, the
 * submitting flag and the error from that state, and sends every edit and the submit back to the
 * view-model through callbacks. Each item's kind picks its input widget. Photo items go through
 * PhotoCapture, which creates a cache file, exposes it through a FileProvider URI, launches the
 * camera and reports the file only after a successful capture. Server error codes become localized
 * text in checklistErrorText.
 */
package sa.braritra.portal.feature.checklist

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.delay
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.data.model.ChecklistInstanceDto
import sa.braritra.portal.data.model.ChecklistItem
import sa.braritra.portal.data.model.ChecklistItemKind

/**
 * Full-screen checklist gate. Wraps [content] (the normal app) but, when the
 * backend reports a pending checklist instance, renders a full-screen form
 * instead that cannot be dismissed (BackHandler swallows Back). After a
 * successful submit a confirmation screen is shown until the user continues,
 * which reloads the pending state.
 *
 * The pending state is loaded on composition, on every ON_RESUME lifecycle
 * event and by a 2-minute poll while no form is shown.
 */
@Composable
fun ChecklistBlocker(content: @Composable () -> Unit) {
    // The cast requires the application object to be a JarPortalApp; any other Application type
    // throws ClassCastException here.
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    // A key-less remember keeps the same instance across recompositions, but a new one is built
    // whenever ChecklistBlocker enters composition again.
    val vm = remember { ChecklistViewModel(container.checklistRepository) }
    // Every emission of vm.state recomposes this function, which is how the screen switches
    // between confirmation, form and content.
    val state by vm.state.collectAsState()

    // The Unit key runs this once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // Reload whenever the app returns to the foreground.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle object, so a different owner removes the old observer and registers a
    // new one.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A newly added observer also receives the events up to the current state, so at
                // startup ON_RESUME arrives too and load runs alongside the LaunchedEffect above.
                vm.load()
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops callbacks into a view-model that is no longer
        // composed.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Poll every 2 minutes while idle and no form is pending.
    LaunchedEffect(Unit) {
        // The loop ends only when the coroutine is cancelled because ChecklistBlocker leaves
        // composition; delay is the cancellation point.
        while (true) {
            // 2 × 60,000 ms = 120,000 ms between checks.
            delay(2 * 60_000L)
            // state is read through its delegate on each pass, so the check sees the latest value.
            // Polling skips while submitting, while the confirmation is shown, or while a form is
            // already pending.
            if (!state.submitting && !state.submitted && state.data?.instance == null) {
                vm.load()
            }
        }
    }

    // The confirmation is checked first, so it wins even if data still holds an instance.
    if (state.submitted) {
        // With Back swallowed, the only way off this screen is the Continue button.
        BackHandler(enabled = true) { /* swallow — success banner transition */ }
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("✅", style = MaterialTheme.typography.displayMedium)
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.checklist_submitted_ok),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                // Leaves the confirmation screen by clearing it and reloading the pending state.
                Button(onClick = vm::acknowledgeSubmit, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.checklist_continue))
                }
            }
        }
        // The early return keeps both content and the form out of composition while the
        // confirmation is shown.
        return
    }

    val pending = state.data?.instance
    if (pending == null) {
        // content is composed only on this branch, so it leaves composition whenever a form or the
        // confirmation appears, and its remembered state is dropped.
        content()
        return
    }

    BackHandler(enabled = true) { /* swallow Back — form is mandatory */ }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // The error code is turned into text here because stringResource needs a composable
        // context.
        ChecklistFormView(
            instance = pending,
            values = state.values,
            photos = state.photos,
            submitting = state.submitting,
            error = state.submitError?.let { checklistErrorText(it) },
            onSetValue = vm::setValue,
            onSetPhoto = vm::setPhoto,
            onSubmit = vm::submit,
        )
    }
}

/**
 * Holds no state of its own: everything shown comes from the parameters, and every change goes out
 * through the three callbacks.
 */
@Composable
private fun ChecklistFormView(
    instance: ChecklistInstanceDto,
    values: Map<String, Any?>,
    photos: Map<String, File>,
    submitting: Boolean,
    error: String?,
    onSetValue: (String, Any?) -> Unit,
    onSetPhoto: (String, File) -> Unit,
    onSubmit: () -> Unit,
) {
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
    ) {
        // Header card
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFFFF3E0),
            ),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    "📋 ${instance.template.nameAr}",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color(0xFFE65100),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                // The branch part is appended only when the instance has a branch, for example "🕐
                // T · 🏪 B"; otherwise only "🕐 T" is shown.
                Text(
                    "🕐 ${instance.triggerLabel}" +
                        (instance.branch?.let { " · 🏪 ${it.nameAr}" } ?: ""),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFFBF360C),
                )
                // Shown for any non-null description, including an empty one, which still adds the
                // 8 dp spacer.
                instance.template.descriptionAr?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF5D4037),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.checklist_mandatory_warning),
                    style = MaterialTheme.typography.labelMedium,
                    color = Color(0xFFE65100),
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // Below, sortedBy returns a new list in ascending order and keeps template order for equal
        // values. Each row looks up its value and photo by item id and gets null when none is
        // stored yet.
        Spacer(Modifier.height(12.dp))

        // Items
        instance.template.items.sortedBy { it.order }.forEach { item ->
            ChecklistItemRow(
                item = item,
                value = values[item.id],
                photo = photos[item.id],
                onValueChange = { v -> onSetValue(item.id, v) },
                onPhotoSelected = { f -> onSetPhoto(item.id, f) },
            )
            // Follows every item, the last included, so the error card or button keeps the same
            // gap.
            Spacer(Modifier.height(10.dp))
        }

        // Shown only while the view-model holds a submit error code.
        if (error != null) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFFFFEBEE),
                ),
            ) {
                Text(
                    error,
                    color = Color(0xFFC62828),
                    modifier = Modifier.padding(12.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // Disabled while submitting, so this button cannot start a second submission before the
        // first one finishes.
        Button(
            onClick = onSubmit,
            enabled = !submitting,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            // While submitting, the spinner appears before the label, and the label switches to
            // the submitting text.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.height(20.dp),
                    strokeWidth = 2.dp,
                    color = Color.White,
                )
                Spacer(Modifier.height(8.dp))
            }
            Text(
                stringResource(
                    if (submitting) R.string.checklist_submitting else R.string.checklist_submit,
                ),
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * value is untyped. Each kind branch casts it and falls back to a blank default when the stored
 * type does not match, so a mismatched value shows as empty rather than failing.
 */
@Composable
private fun ChecklistItemRow(
    item: ChecklistItem,
    value: Any?,
    photo: File?,
    onValueChange: (Any?) -> Unit,
    onPhotoSelected: (File) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The prefix is an empty string for optional items, so labels stay aligned only
                // through the Row.
                Text(
                    if (item.required) "* " else "",
                    color = Color(0xFFD32F2F),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    item.labelAr,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Blank hints are treated like missing ones, so no empty line is added.
            item.hintAr?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = Color(0xFF757575),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            when (item.kind) {
                ChecklistItemKind.TEXT -> {
                    // Anything other than a String, including null, shows an empty field.
                    val v = value as? String ?: ""
                    OutlinedTextField(
                        value = v,
                        onValueChange = { onValueChange(it) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = false,
                        maxLines = 4,
                    )
                }
                ChecklistItemKind.NUMBER -> {
                    // The field shows the text as typed; the parsed number is what is stored.
                    var typed by remember(item.id) { mutableStateOf(value?.toString() ?: "") }
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { text ->
                            // Parsed numbers are stored as Double; other text is
                            // kept as typed and an empty field clears the value.
                            typed = text
                            val n = text.toDoubleOrNull()
                            onValueChange(if (n != null) n else text.ifEmpty { null })
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
                ChecklistItemKind.YESNO -> {
                    // An unset item shows the switch off, but nothing is stored until the user
                    // toggles it.
                    val v = value as? Boolean ?: false
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(checked = v, onCheckedChange = { onValueChange(it) })
                        Spacer(Modifier.height(0.dp))
                        Text(
                            stringResource(
                                if (v) R.string.checklist_yes else R.string.checklist_no,
                            ),
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
                ChecklistItemKind.CHOICE -> {
                    // The stored value is the choice's value, not its Arabic label. Selection
                    // compares against that value.
                    val selected = value as? String
                    Column {
                        // A null choices list renders no chips, so the item cannot be answered
                        // here.
                        item.choicesJson.orEmpty().forEach { c ->
                            FilterChip(
                                selected = selected == c.value,
                                onClick = { onValueChange(c.value) },
                                label = { Text(c.labelAr) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp),
                            )
                        }
                    }
                }
                ChecklistItemKind.PHOTO -> {
                    // Photo items read from the photos map, not values, and report a File instead
                    // of a value.
                    PhotoCapture(
                        currentPhoto = photo,
                        onPhotoSelected = onPhotoSelected,
                        itemId = item.id,
                    )
                }
            }
        }
    }
}

@Composable
private fun PhotoCapture(
    currentPhoto: File?,
    onPhotoSelected: (File) -> Unit,
    itemId: String,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the target file if the activity is recreated while the camera app is
    // in front; File is Serializable, so it can be saved. The result callback can then still find
    // it.
    var pendingFile by rememberSaveable { mutableStateOf<File?>(null) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) {
            // A cancelled or failed capture reports nothing. pendingFile stays set until the next
            // tap replaces it.
            pendingFile?.let { onPhotoSelected(it) }
        }
    }

    Column {
        // The preview also needs the file to still be on disk, because cache files can be removed
        // by the system.
        if (currentPhoto != null && currentPhoto.exists()) {
            AsyncImage(
                model = currentPhoto,
                contentDescription = "checklist photo",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFE0E0E0)),
            )
            Spacer(Modifier.height(8.dp))
        }
        // Each tap builds a fresh file name, so a retake never overwrites the previous photo, and
        // the new file replaces it only on success.
        OutlinedButton(
            onClick = {
                val file = createTempImageFile(context, itemId)
                pendingFile = file
                val uri = buildContentUri(context, file)
                launcher.launch(uri)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(
                    if (currentPhoto != null) R.string.checklist_retake_photo
                    else R.string.checklist_take_photo,
                ),
            )
        }
    }
}

/**
 * Returns a new file path in the cacheDir/checklist-photos folder (creating
 * the folder if needed) for the Camera app to write into.
 */
private fun createTempImageFile(context: Context, itemId: String): File {
    // mkdirs returns false when the folder already exists; its result is ignored, so an existing
    // folder is reused.
    val folder = File(context.cacheDir, "checklist-photos").apply { mkdirs() }
    // The file is only named here, not created. For itemId "a1" at 1700000000000 ms, the name is
    // "a1-1700000000000.jpg".
    return File(folder, "$itemId-${System.currentTimeMillis()}.jpg")
}

/**
 * Build the FileProvider content:// URI the Camera app uses to write
 * into our private cache folder.
 */
private fun buildContentUri(context: Context, file: File): Uri {
    // The authority must match a FileProvider declared for this package whose paths cover the
    // cache checklist-photos folder; otherwise getUriForFile throws IllegalArgumentException.
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
}

@Composable
private fun checklistErrorText(code: String): String {
    // "http_0" and "network" share the network message. "choice_invalid" and "response_invalid"
    // share the invalid message. Any unknown code falls through to the generic text.
    return when (code) {
        "required_missing" -> stringResource(R.string.checklist_err_required)
        "photo_required" -> stringResource(R.string.checklist_err_photo)
        "choice_invalid", "response_invalid" -> stringResource(R.string.checklist_err_invalid)
        "http_0", "network" -> stringResource(R.string.checklist_err_network)
        else -> stringResource(R.string.checklist_err_generic)
    }
}
