/*
 * Shows a read-only receipt history list and a receipt detail view, switching between them through
 * local state in HalaReceiptsScreen rather than a navigation graph. Each view builds its own view
 * model from the app container's halaRepository, collects its state flow and starts loading from a
 * LaunchedEffect. The UI picks one branch in order: loading, error, empty, content. Rows and
 * detail cards share the formatKsa, formatQty and halaName helpers, and every photo goes through
 * the container's Coil image loader.
 */
package sa.braritra.portal.feature.hala

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.AppContainer
import sa.braritra.portal.data.model.HalaReceiptDetail
import sa.braritra.portal.data.model.HalaReceiptLine
import sa.braritra.portal.data.model.HalaReceiptRow

// ── Read-only receipt history (log) ────────────────
//
// One row per receipt; tapping a row opens its detail.
// Users without report access get the "no_hala_reports_access" error.

@Composable
fun HalaReceiptsScreen(onClose: () -> Unit) {
    // Holds the id of the open receipt, and null shows the list; plain remember keeps it across
    // recompositions but not across activity recreation.
    var openReceiptId by remember { mutableStateOf<String?>(null) }

    // Copied into a local val because a delegated property cannot be smart-cast to non-null.
    val open = openReceiptId
    if (open != null) {
        HalaReceiptDetailScreen(receiptId = open, onBack = { openReceiptId = null })
        // Returning early keeps the list out of composition, so its remembered view model is
        // dropped and a fresh one reloads when back clears the id.
        return
    }

    // Each row hands its id back here, which switches the screen to the detail view.
    HalaReceiptsList(onClose = onClose, onOpen = { openReceiptId = it })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HalaReceiptsList(onClose: () -> Unit, onOpen: (String) -> Unit) {
    // Assumes the application class is JarPortalApp; any other application class throws
    // ClassCastException here.
    val app = LocalContext.current.applicationContext as JarPortalApp
    // Created once per entry of this list into composition and reused across recompositions.
    val vm = remember { HalaReceiptsViewModel(app.container.halaRepository) }
    val ui by vm.state.collectAsState()
    // Keyed on Unit, so load runs once when the list enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.hala_log_title)) },
                navigationIcon = { ReceiptsBackIcon(onClose) },
            )
        },
    ) { pad ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Order matters: the specific access error must be tested before the generic error
            // branch, and emptiness only after both.
            when {
                ui.loading -> CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                // Exact string match against the error code, so any other error text falls through
                // to the generic message.
                ui.error == "no_hala_reports_access" -> Text(
                    text = stringResource(R.string.hala_log_no_access),
                    modifier = Modifier.padding(16.dp),
                )
                // The elvis only satisfies the type; this branch already requires a non-null
                // error.
                ui.error != null -> Text(
                    text = stringResource(R.string.hala_log_load_error, ui.error ?: ""),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
                // A null row list and an empty one both show the empty message.
                ui.rows.isNullOrEmpty() -> Text(
                    text = stringResource(R.string.hala_log_empty),
                    modifier = Modifier.padding(16.dp),
                )
                else -> {
                    // The fallback is for typing only, since the previous branch rules out null.
                    val rows = ui.rows ?: emptyList()
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        contentPadding = PaddingValues(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are addressed by index with no key, so Compose tracks them by
                        // position.
                        items(rows.size) { index ->
                            val row = rows[index]
                            ReceiptRow(row = row, onClick = { onOpen(row.id) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReceiptRow(row: HalaReceiptRow, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing branch shows a dash; otherwise halaName picks between the Arabic and
                // English names.
                Text(
                    text = "🏪 " + (row.branch?.let { halaName(it.nameAr, it.nameEn) } ?: "—"),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // RoundedCornerShape(50) is a percentage, which gives the count badge fully
                // rounded ends.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFF4CAF50).copy(alpha = 0.20f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = stringResource(R.string.hala_log_item_count, row.itemCount),
                        color = Color(0xFF1B5E20),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // A missing receiver shows a dash, and the time goes through formatKsa, so an
            // unparsable value appears raw.
            Text(
                text = "👤 ${row.receivedBy?.name ?: "—"} · 🕐 ${formatKsa(row.receivedAt)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            val note = row.note
            // The note line and its spacer appear only for a non-blank note.
            if (!note.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "📝 $note",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// ── Receipt detail: header + photo + item lines ───────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HalaReceiptDetailScreen(receiptId: String, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as JarPortalApp
    val container = app.container
    // Same pattern as the list: one view model per entry into composition, backed by the shared
    // repository.
    val vm = remember { HalaReceiptDetailViewModel(container.halaRepository) }
    val ui by vm.state.collectAsState()
    // Keyed on receiptId, so opening a different id reloads while the same id does not.
    LaunchedEffect(receiptId) { vm.load(receiptId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.hala_detail_title)) },
                navigationIcon = { ReceiptDetailBackIcon(onBack) },
            )
        },
    ) { pad ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad),
            contentAlignment = Alignment.TopCenter,
        ) {
            when {
                ui.loading -> CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                // No separate access-denied branch here: every error shows the generic detail
                // message.
                ui.error != null -> Text(
                    text = stringResource(R.string.hala_detail_load_error, ui.error ?: ""),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
                // When nothing is loading, there is no error and the receipt is null, no branch
                // matches and the box stays empty.
                ui.receipt != null -> {
                    // Local val for smart casting; the branch condition already guarantees a
                    // non-null receipt.
                    val receipt = ui.receipt ?: return@Box
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        contentPadding = PaddingValues(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        item { ReceiptDetailHeader(receipt) }
                        val photoUrl = receipt.photoUrl
                        // The photo item is added only for a non-blank URL, so the header is
                        // directly followed by the lines otherwise.
                        if (!photoUrl.isNullOrBlank()) {
                            item { ReceiptDetailPhoto(receipt, container) }
                        }
                        val lines = receipt.items
                        // Each item line becomes its own card below the header and optional photo.
                        items(lines.size) { index ->
                            ReceiptDetailLine(lines[index], container)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReceiptPhoto(url: String, loader: coil3.ImageLoader) {
    val desc = stringResource(R.string.hala_receipt_photo)
    // FillWidth scales the image to the card width and keeps its aspect ratio, so the height
    // follows the image.
    AsyncImage(
        model = url,
        contentDescription = desc,
        imageLoader = loader,
        contentScale = ContentScale.FillWidth,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)),
    )
}

/**
 * Whole numbers drop the fraction: 3.0 gives "3" and 2.5 gives "2.5"; values beyond the Long range
 * compare unequal after clamping and print in Double form, such as "1.0E20".
 */
private fun formatQty(q: Double): String =
    if (q == q.toLong().toDouble()) q.toLong().toString() else q.toString()

// ISO instant as "yyyy-MM-dd HH:mm" in Riyadh time; the raw string if it can't be parsed.
private fun formatKsa(iso: String): String =
    try {
        // Locale.ENGLISH keeps Western digits, and Riyadh has a fixed UTC+3 offset, so an instant
        // at 21:30Z shows as 00:30 on the next day.
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ENGLISH)
            .withZone(ZoneId.of("Asia/Riyadh"))
            .format(Instant.parse(iso))
    } catch (_: Throwable) {
        // Any failure, such as a string Instant.parse rejects because it lacks an offset, returns
        // the input unchanged.
        iso
    }

@Composable
private fun ReceiptsBackIcon(onClose: () -> Unit) {
    // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.hala_back)) }
}

/**
 * The detail view reuses the list's back button with its own callback.
 */
@Composable
private fun ReceiptDetailBackIcon(onBack: () -> Unit) = ReceiptsBackIcon(onBack)

@Composable
private fun ReceiptDetailHeader(receipt: HalaReceiptDetail) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The receive time heads the card, formatted the same way as in the list rows.
            Text(formatKsa(receipt.receivedAt), fontWeight = FontWeight.SemiBold)
            receipt.branch?.let { Text("🏪 " + halaName(it.nameAr, it.nameEn)) }
            receipt.receivedBy?.let { Text("👤 " + it.name) }
            // The count comes from the loaded item lines, not from a separate count field.
            Text(stringResource(R.string.hala_items_received, receipt.items.size), style = MaterialTheme.typography.bodySmall)
            // A blank note is skipped; otherwise it appears after the localized notes label.
            receipt.note?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.hala_notes) + ": " + it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun ReceiptDetailPhoto(receipt: HalaReceiptDetail, container: AppContainer) {
    // The orEmpty only satisfies the type, since the caller adds this item only for a non-blank
    // URL.
    ReceiptPhoto(receipt.photoUrl.orEmpty(), container.imageLoader)
}

@Composable
private fun ReceiptDetailLine(line: HalaReceiptLine, container: AppContainer) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(line.halaType?.let { halaName(it.nameAr, it.nameEn) } ?: "—", fontWeight = FontWeight.SemiBold)
            // The line's own unit wins over the type's unit, and with neither the unit is empty:
            // quantity 4.0 with type unit "box" gives "4 box".
            Text(formatQty(line.quantity) + " " + (line.unit ?: line.halaType?.unit).orEmpty())
            line.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Each line can carry its own photo, loaded with the same image loader as the receipt
            // photo.
            line.photoUrl?.takeIf { it.isNotBlank() }?.let { ReceiptPhoto(it, container.imageLoader) }
        }
    }
}
