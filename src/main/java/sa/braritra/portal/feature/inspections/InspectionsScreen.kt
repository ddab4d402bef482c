/*
 * Shows the inspections overlay as three pages switched by one page value: the report list, a
 * new-report form, and one report's detail. Each page gets the inspection repository from the app
 * container and loads into a Result held in state. Null means loading and failure shows an error,
 * with a retry on the list and detail pages. The form collects a branch, three 1–5 scores, notes,
 * photos copied into the cache and employee notes, checks them locally, and then calls create. A
 * successful save opens the detail of the returned id.
 */
package sa.braritra.portal.feature.inspections

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Chip
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.data.model.InspectionDetailDto
import sa.braritra.portal.data.model.InspectionFormDataResponse
import sa.braritra.portal.data.model.InspectionsResponse
import sa.braritra.portal.data.repository.InspectionNoteInput

/** Overlay.Inspections: the branch inspection reports, a new report, and one report's detail. */
@Composable
fun InspectionsScreen(startWithNew: Boolean, onClose: () -> Unit) {
    // Held with remember, not rememberSaveable, so if state is recreated the overlay returns to
    // its starting page.
    var page by remember { mutableStateOf<Page>(if (startWithNew) Page.New else Page.List) }
    when (val p = page) {
        // Pages are swapped by this when, so coming back to the list composes it again and its
        // effect fetches the reports again.
        Page.List -> InspectionList(onClose, onNew = { page = Page.New }, onOpen = { page = Page.Detail(it) })
        Page.New -> NewInspection(onBack = { page = Page.List }, onSaved = { page = Page.Detail(it) })
        is Page.Detail -> InspectionDetail(p.id) { page = Page.List }
    }
}

@Composable
private fun repo() = (LocalContext.current.applicationContext as JarPortalApp).container.inspectionRepository

/**
 * Null becomes a dash, and other values get one decimal with a dot, so 4.25 shows as "4.3".
 */
private fun oneDecimal(d: Double?) = d?.let { "%.1f".format(Locale.US, it) } ?: "–"

@Composable
private fun InspectionList(onClose: () -> Unit, onNew: () -> Unit, onOpen: (String) -> Unit) {
    val repo = repo()
    // Retry increments this counter to rerun the fetch below.
    var reload by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<Result<InspectionsResponse>?>(null) }
    LaunchedEffect(reload) { result = repo.list() }
    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.insp_title), onClose)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryAction(stringResource(R.string.insp_new_title), fillWidth = true, onClick = onNew)
            // data is null both while loading and after a failure; the first branch tells the two
            // apart by checking result itself.
            val data = result?.getOrNull()
            when {
                result == null -> CircularProgressIndicator(color = Jar.olive)
                data == null -> {
                    Text(stringResource(R.string.insp_load_error), color = Jar.danger)
                    SecondaryAction(stringResource(R.string.insp_retry)) { reload++ }
                }
                else -> {
                    // The monthly per-branch averages are shown only when the response has any.
                    if (data.month.isNotEmpty()) {
                        Text(stringResource(R.string.insp_this_month), color = Jar.ink, fontWeight = FontWeight.Bold)
                        data.month.forEach { m ->
                            JarCard {
                                Text(m.branchName, color = Jar.ink, fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${stringResource(R.string.insp_area_cleanliness)} ${oneDecimal(m.cleanliness)} · ${stringResource(R.string.insp_area_quality)} ${oneDecimal(m.quality)} · " +
                                        "${stringResource(R.string.insp_area_operations)} ${oneDecimal(m.operations)}",
                                    color = Jar.muted, fontSize = 13.sp,
                                )
                                Text(stringResource(R.string.insp_visits_count, m.count), color = Jar.muted, fontSize = 12.sp)
                            }
                        }
                    }
                    Text(stringResource(R.string.insp_recent), color = Jar.ink, fontWeight = FontWeight.Bold)
                    if (data.items.isEmpty()) Text(stringResource(R.string.insp_empty), color = Jar.muted)
                    data.items.forEach { i ->
                        JarCard(onClick = { onOpen(i.id) }) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(i.branchName, color = Jar.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                Pill(stringResource(R.string.insp_average, oneDecimal(i.average)), Tone.Good)
                            }
                            // The first 16 characters of an ISO timestamp, with T replaced by a
                            // space, give "yyyy-MM-dd HH:mm". The time is shown as the server sent
                            // it, with no zone conversion.
                            Text(stringResource(R.string.insp_by, i.inspectorName) + " · " + i.visitedAt.take(16).replace('T', ' '), color = Jar.muted, fontSize = 13.sp)
                            if (i.noteCount > 0) Text(stringResource(R.string.insp_notes_count, i.noteCount), color = Jar.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NewInspection(onBack: () -> Unit, onSaved: (String) -> Unit) {
    val repo = repo()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var form by remember { mutableStateOf<Result<InspectionFormDataResponse>?>(null) }
    // The branches, employees and note categories are loaded once per visit to the form, and there
    // is no retry here.
    LaunchedEffect(Unit) { form = repo.formData() }
    var branchId by remember { mutableStateOf<String?>(null) }
    // Zero means the area has no score yet, and saving is refused while any score is zero. Index 0
    // is cleanliness, 1 quality and 2 operations, the same order used in the score cards and in
    // the arguments to create.
    val scores = remember { mutableStateListOf(0, 0, 0) }
    val areaNotes = remember { mutableStateListOf("", "", "") }
    var general by remember { mutableStateOf("") }
    val photos = remember { mutableStateListOf<File>() }
    val notes = remember { mutableStateListOf<NoteDraft>() }
    // When set, the next picked image is attached to this note draft instead of the report's photo
    // list.
    var photoFor by remember { mutableStateOf<NoteDraft?>(null) }
    var error by remember { mutableStateOf<Int?>(null) }
    var saving by remember { mutableStateOf(false) }
    var serverError by remember { mutableStateOf<String?>(null) }
    // Each picked image is copied into a new cache file named after the current time in
    // milliseconds, with a .jpg name whatever the source type.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val file = File(context.cacheDir, "insp_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            // The lambda ends in an assignment, so let returns Unit, and the elvis adds to the
            // general photo list only when no note is waiting for a photo.
            photoFor?.let { it.photo = file } ?: photos.add(file)
        }
        // Cleared after every pick, including a cancelled one, so a later plain photo is not
        // attached to a note.
        photoFor = null
    }

    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.insp_new_title), onBack)
        val data = form?.getOrNull()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Until the form data loads, only a spinner or the error text is drawn; return@Column
            // skips the rest of the form.
            if (data == null) {
                if (form == null) CircularProgressIndicator(color = Jar.olive) else Text(stringResource(R.string.insp_load_error), color = Jar.danger)
                return@Column
            }
            Text(stringResource(R.string.insp_branch), color = Jar.ink, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking a branch clears any validation message, as picking a score does.
                data.branches.forEach { b -> Chip(b.name, branchId == b.id) { branchId = b.id; error = null } }
            }
            Text(stringResource(R.string.insp_scores_title), color = Jar.ink, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.insp_score_hint), color = Jar.muted, fontSize = 12.sp)
            listOf(R.string.insp_area_cleanliness, R.string.insp_area_quality, R.string.insp_area_operations).forEachIndexed { i, area ->
                JarCard {
                    Text(stringResource(area), color = Jar.ink, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        (1..5).forEach { n -> Chip(n.toString(), scores[i] == n) { scores[i] = n; error = null } }
                    }
                    OutlinedTextField(areaNotes[i], { areaNotes[i] = it }, label = { Text(stringResource(R.string.insp_area_note)) }, modifier = Modifier.fillMaxWidth())
                }
            }
            OutlinedTextField(general, { general = it }, label = { Text(stringResource(R.string.insp_general)) },
                placeholder = { Text(stringResource(R.string.insp_general_hint)) }, modifier = Modifier.fillMaxWidth())
            photos.forEachIndexed { i, f ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(f.name, color = Jar.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Removes by position in the current list.
                    SecondaryAction(stringResource(R.string.insp_remove), compact = true) { photos.removeAt(i) }
                }
            }
            SecondaryAction(stringResource(R.string.insp_add_photo)) { picker.launch("image/*") }

            Text(stringResource(R.string.insp_employee_notes), color = Jar.ink, fontWeight = FontWeight.Bold)
            notes.forEach { n ->
                JarCard {
                    Text(stringResource(R.string.insp_pick_employee), color = Jar.muted, fontSize = 12.sp)
                    // Employees whose branch ids contain the chosen branch are listed first, and
                    // the other employees after them. A group with no members is hidden.
                    val (staff, others) = data.employees.partition { branchId in it.branchIds }
                    listOf(R.string.insp_branch_staff to staff, R.string.insp_other_staff to others).filter { it.second.isNotEmpty() }.forEach { (label, list) ->
                        Text(stringResource(label), color = Jar.muted, fontSize = 11.sp)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            list.forEach { e -> Chip(e.name, n.employeeId == e.id) { n.employeeId = e.id } }
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        data.categories.forEach { c -> Chip(c.label, n.category == c.key) { n.category = c.key } }
                    }
                    OutlinedTextField(n.note, { n.note = it }, label = { Text(stringResource(R.string.insp_note_detail)) }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryAction(stringResource(if (n.photo == null) R.string.insp_photo else R.string.insp_change_photo), compact = true) {
                            photoFor = n; picker.launch("image/*")
                        }
                        SecondaryAction(stringResource(R.string.insp_remove), compact = true) { notes.remove(n) }
                    }
                }
            }
            SecondaryAction(stringResource(R.string.insp_add_note)) { notes.add(NoteDraft(notes.size)) }
            error?.let { Text(stringResource(it), color = Jar.danger) }
            serverError?.let { Text(it, color = Jar.danger) }
            Row(Modifier.height(8.dp)) {}
            PrimaryAction(stringResource(R.string.insp_save), enabled = !saving, fillWidth = true) {
                // Checked in this order, and only the first failure is shown: branch chosen, all
                // three scores set, then every note with an employee, a category and text.
                error = when {
                    branchId == null -> R.string.insp_err_branch
                    scores.any { it == 0 } -> R.string.insp_err_scores
                    notes.any { it.employeeId.isBlank() || it.category.isBlank() || it.note.isBlank() } -> R.string.insp_err_note
                    else -> null
                }
                // The save button stays disabled while saving. The coroutine runs in the
                // composition's scope, so it is cancelled if this page leaves the screen.
                if (error == null) {
                    saving = true
                    serverError = null
                    scope.launch {
                        repo.create(
                            branchId!!, scores[0], scores[1], scores[2], areaNotes[0], areaNotes[1], areaNotes[2], general, photos.toList(),
                            notes.map { InspectionNoteInput(it.employeeId, it.category, it.note, it.photo) },
                        ).onSuccess(onSaved).onFailure { serverError = it.message }
                        // Reached after either outcome, so the button is enabled again after a
                        // failure.
                        saving = false
                    }
                }
            }
        }
    }
}

@Composable
private fun InspectionDetail(id: String, onBack: () -> Unit) {
    val repo = repo()
    // The container is needed here for its shared image loader.
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    val scope = rememberCoroutineScope()
    var reload by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<Result<InspectionDetailDto>?>(null) }
    // result keeps the old report until a new fetch returns, so a reload after a conversion does
    // not bring the spinner back.
    LaunchedEffect(reload) { result = repo.detail(id) }
    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.insp_detail_title), onBack)
        val d = result?.getOrNull()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when {
                result == null -> CircularProgressIndicator(color = Jar.olive)
                d == null -> {
                    Text(stringResource(R.string.insp_load_error), color = Jar.danger)
                    SecondaryAction(stringResource(R.string.insp_retry)) { reload++ }
                }
                else -> {
                    JarCard {
                        Text(d.branchName, color = Jar.ink, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.insp_by, d.inspectorName) + " · " + d.visitedAt.take(16).replace('T', ' '), color = Jar.muted, fontSize = 13.sp)
                        Text(stringResource(R.string.insp_average, oneDecimal(d.average)), color = Jar.sageText, fontWeight = FontWeight.SemiBold)
                    }
                    d.scores.forEach { s ->
                        JarCard {
                            // Each score is shown out of 5, matching the 1–5 chips on the form.
                            Row { Text(s.label, color = Jar.ink, modifier = Modifier.weight(1f)); Text("${s.score}/5", color = Jar.ink, fontWeight = FontWeight.Bold) }
                            s.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = Jar.muted, fontSize = 13.sp) }
                        }
                    }
                    // The general note card appears only when the note has non-blank text.
                    d.note?.takeIf { it.isNotBlank() }?.let { JarCard { Text(stringResource(R.string.insp_general), color = Jar.muted, fontSize = 12.sp); Text(it, color = Jar.ink) } }
                    // Each photo is loaded through the container's image loader and cropped to a
                    // fixed 180dp height with rounded corners.
                    d.photoUrls.forEach { url ->
                        AsyncImage(url, null, container.imageLoader, Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                    }
                    Text(stringResource(R.string.insp_employee_notes), color = Jar.ink, fontWeight = FontWeight.Bold)
                    if (d.notes.isEmpty()) Text(stringResource(R.string.insp_no_notes), color = Jar.muted)
                    d.notes.forEach { n ->
                        JarCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(n.employeeName, color = Jar.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                Pill(n.categoryLabel, Tone.Neutral)
                            }
                            n.note?.let { Text(it, color = Jar.ink, fontSize = 13.sp) }
                            (n.violationStatusLabel ?: n.ruleLabel)?.let { Text(it, color = Jar.muted, fontSize = 12.sp) }
                            // The convert button appears only when the report allows conversion
                            // and the note is not yet converted. The result of convertNote is not
                            // checked, and the page reloads either way.
                            if (d.canConvert && !n.converted) {
                                SecondaryAction(stringResource(R.string.insp_convert), compact = true) {
                                    scope.launch { repo.convertNote(n.id); reload++ }
                                }
                            } else if (!n.converted) Text(stringResource(R.string.insp_note_only), color = Jar.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

