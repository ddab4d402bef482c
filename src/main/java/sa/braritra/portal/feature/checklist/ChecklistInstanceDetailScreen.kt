/*
 * Shows one checklist instance read-only. It loads the instance through the app container's
 * checklist repository and keeps loading, error and data together in one state holder. It then
 * draws a spinner, an error message, or a header followed by one card per template item. Items are
 * sorted by their order and matched to responses by item id, and each card renders the answer
 * according to the item kind. Photo answers go through the container's shared image loader after
 * resolvePhotoUrl turns relative paths into full URLs. Every fetch must go through load(), which
 * cancels the previous request job before starting a new one.
 */
package sa.braritra.portal.feature.checklist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import sa.braritra.portal.BuildConfig
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.data.model.ChecklistInstanceDetail
import sa.braritra.portal.data.model.ChecklistItem
import sa.braritra.portal.data.model.ChecklistItemKind
import sa.braritra.portal.data.model.ChecklistResponseValue

@Composable
fun ChecklistInstanceDetailScreen(
    instanceId: String,
    onBack: () -> Unit,
) {
    // The application context must be a JarPortalApp; any other Application class makes this cast
    // throw.
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    val repo = container.checklistRepository
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf(InstanceDetailState()) }
    // The job is remembered across recompositions so that the next load() can reach and cancel it.
    val loadJob = remember { mutableStateOf<Job?>(null) }

    fun load() {
        // An earlier load still in flight is cancelled, so its late reply can't replace this one.
        loadJob.value?.cancel()
        // Existing data is kept, and the error is cleared. Because loading is checked first below,
        // the spinner replaces the old content until the new reply arrives.
        state.value = state.value.copy(loading = true, error = null)
        loadJob.value = scope.launch {
            val r = repo.loadInstance(instanceId)
            // After the repository call returns, this throws if the job was cancelled meanwhile,
            // so a superseded reply never reaches the state.
            ensureActive()
            // A failure whose exception has no message leaves error null, so no error text is
            // shown; any earlier data stays visible instead.
            r.onSuccess { state.value = state.value.copy(loading = false, data = it) }
                .onFailure { state.value = state.value.copy(loading = false, error = it.message) }
        }
    }

    // Keyed on instanceId, so a new id triggers a fresh load. The request itself runs in the
    // remembered scope, not in the effect's scope.
    LaunchedEffect(instanceId) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(state.value.data?.template?.nameAr ?: stringResource(R.string.checklist_detail_title))
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branch order matters: loading wins over error, and error wins over data. If none of
            // them applies, the column stays empty.
            when {
                state.value.loading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                state.value.error != null -> {
                    Text(
                        instanceDetailErrorMessage(state.value.error),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                state.value.data != null -> {
                    // The state is read again here; the branch condition above guarantees data was
                    // non-null when checked.
                    val d = state.value.data!!
                    InstanceDetailHeader(d)
                    HorizontalDivider()
                    Text(
                        stringResource(R.string.checklist_answers),
                        fontWeight = FontWeight.Bold,
                    )
                    // sortedBy is stable, so items with equal order keep their template order. An
                    // item with no entry in responses gets null and renders an empty answer.
                    d.template.items.sortedBy { it.order }.forEach { item ->
                        val response = d.responses[item.id]
                        InstanceItemRow(item, response, container.imageLoader)
                    }
                }
            }
        }
    }
}

@Composable
private fun InstanceDetailHeader(d: ChecklistInstanceDetail) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            d.template.nameAr,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Status strings other than the three known ones are shown as they arrive.
        LabeledRow(stringResource(R.string.checklist_status_label), when (d.status) {
            "SUBMITTED" -> stringResource(R.string.checklist_status_submitted)
            "PENDING" -> stringResource(R.string.checklist_status_pending)
            "CANCELLED" -> stringResource(R.string.status_cancelled)
            else -> d.status
        })
        d.branch?.let { LabeledRow(stringResource(R.string.alerts_ctx_branch), it.nameAr) }
        d.cashierName?.let { LabeledRow(stringResource(R.string.alerts_ctx_cashier), it) }
        LabeledRow(stringResource(R.string.checklist_scheduled_time), d.triggerLabel)
        // Keeps the first 16 characters of an ISO-style timestamp (date plus hours and minutes)
        // and swaps the T separator for a space, dropping seconds and any zone suffix. Shorter
        // strings pass through apart from the swap.
        LabeledRow(stringResource(R.string.checklist_issued_at), d.triggeredAt.take(16).replace("T", " "))
        d.submittedAt?.let {
            LabeledRow(stringResource(R.string.checklist_filled_at), it.take(16).replace("T", " "))
        }
    }
}

@Composable
private fun LabeledRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // The weighted spacer pushes the value to the far edge of the row, away from the label.
        Spacer(Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun InstanceItemRow(
    item: ChecklistItem,
    response: ChecklistResponseValue?,
    imageLoader: ImageLoader,
) {
    // Null when the item has no response at all; the kind branches below use this to decide
    // between an empty answer and a real one.
    val value = response?.value
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (item.required) {
                    // A red asterisk marks an item as required.
                    Text("* ", color = Color(0xFFD32F2F), fontWeight = FontWeight.Bold)
                }
                Text(item.labelAr, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            }
            // Null or blank hints draw nothing.
            item.hintAr?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFF757575), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            }
            Spacer(Modifier.height(8.dp))
            when (item.kind) {
                ChecklistItemKind.TEXT, ChecklistItemKind.NUMBER -> {
                    // Values that are not primitives, JSON null and blank strings all render as an
                    // empty line.
                    val text = (value as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                    Text(text ?: "", style = MaterialTheme.typography.bodyMedium)
                }
                ChecklistItemKind.YESNO -> {
                    // A boolean primitive is read directly. Otherwise the text content counts as
                    // yes when it is "true" in any letter case or exactly "1"; for example "1"
                    // gives yes and "0" gives no.
                    val b = (value as? JsonPrimitive)?.booleanOrNull
                        ?: (value as? JsonPrimitive)?.contentOrNull?.let {
                            it.equals("true", ignoreCase = true) || it == "1"
                        }
                    // Only a missing response shows empty; any present value that does not resolve
                    // to true shows no.
                    Text(
                        if (value == null) ""
                        else if (b == true) stringResource(R.string.checklist_yes)
                        else stringResource(R.string.checklist_no),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                ChecklistItemKind.CHOICE -> {
                    val selectedValue = (value as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                    // The stored value is matched to the first choice with the same value to show
                    // its label. An unmatched value is shown raw, and a missing or blank one
                    // becomes an empty string.
                    val label = selectedValue?.let { v ->
                        item.choicesJson?.firstOrNull { it.value == v }?.labelAr ?: v
                    }.orEmpty()
                    Text(label, style = MaterialTheme.typography.bodyMedium)
                }
                ChecklistItemKind.PHOTO -> {
                    val photoUrl = response?.photoUrl
                    // A null or blank URL shows the no-photo text instead of an image.
                    if (!photoUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = resolvePhotoUrl(photoUrl),
                            contentDescription = item.labelAr,
                            imageLoader = imageLoader,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFE5E7EB)),
                        )
                    } else {
                        Text(
                            stringResource(R.string.checklist_no_photo),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun instanceDetailErrorMessage(code: String?): String = when {
    code == "forbidden" -> stringResource(R.string.checklist_detail_err_forbidden)
    code == "not_found" -> stringResource(R.string.checklist_detail_err_not_found)
    code == null -> stringResource(R.string.checklist_detail_err_load)
    else -> stringResource(R.string.checklist_detail_err_load_code, code)
}

/** Resolves a photo URL: absolute URLs pass through, relative paths are joined to the server root. */
internal fun resolvePhotoUrl(relative: String): String {
    // Absolute http and https URLs are returned unchanged.
    if (relative.startsWith("http://") || relative.startsWith("https://")) return relative
    // The API base ends in api/mobile/v1/ — strip it to get the root for image URLs.
    val base = BuildConfig.API_BASE_URL
    // When the base ends in api/mobile/v1/, that suffix and any trailing slash are removed.
    // Otherwise only trailing slashes are trimmed.
    val host = base.removeSuffix("api/mobile/v1/").trimEnd('/')
    // Leading slashes are trimmed, so "uploads/a.jpg" and "/uploads/a.jpg" both become host +
    // "/uploads/a.jpg" with a single separator.
    return "$host/${relative.trimStart('/')}"
}
