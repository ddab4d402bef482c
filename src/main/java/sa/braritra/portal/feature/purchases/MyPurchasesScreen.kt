/*
 * Shows the user's purchases as a screen that builds a view model from the app container's
 * purchase repository, starts one load, and redraws whenever the collected state changes. The
 * state picks one of five views: a spinner, an access message, a load error, an empty message, or
 * a scrolling list. PurchaseRow turns each PurchaseListItemDto into a card with a coloured status
 * pill, and two helpers format the amount and the purchase date.
 */
package sa.braritra.portal.feature.purchases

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
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.data.model.PurchaseListItemDto

/**
 * "My purchases" list of the user's own invoices.
 * A "forbidden" error shows the no-access message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyPurchasesScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val container = (ctx.applicationContext as JarPortalApp).container
    // The remember call keeps the same view model across recompositions only. A new one, with
    // empty state, is created whenever this screen enters composition again.
    val vm = remember { MyPurchasesViewModel(container.purchaseRepository) }
    val s by vm.state.collectAsState()

    // Keyed on Unit, this runs load once each time the screen enters composition. Recompositions
    // caused by state updates do not run it again.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.purchases_mine_title)) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.TopCenter
        ) {
            // Rows is copied into a local val so that, once the empty branch has ruled out null,
            // items(rows) can use it as non-null.
            val rows = s.rows
            // Branch order decides what wins. Loading hides any error or rows. The "forbidden"
            // case must come before the general error case, or it would show the load-error text
            // with "forbidden" in it. Rows only show when there is neither loading nor an error.
            when {
                s.loading -> CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                s.error == "forbidden" -> Text(
                    text = stringResource(R.string.purchases_no_access),
                    modifier = Modifier.padding(16.dp)
                )
                // The error is known to be non-null here, but the delegated property is not
                // smart-cast, so the elvis only satisfies the type.
                s.error != null -> Text(
                    text = stringResource(R.string.purchases_mine_load_error, s.error ?: ""),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp)
                )
                rows.isNullOrEmpty() -> Text(
                    text = stringResource(R.string.purchases_mine_empty),
                    modifier = Modifier.padding(16.dp)
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(rows) { row -> PurchaseRow(row) }
                }
            }
        }
    }
}

@Composable
private fun PurchaseRow(row: PurchaseListItemDto) {
    val noInvoice = stringResource(R.string.purchases_no_invoice)
    // Only the three known status strings get their own colours and a localized label. Any other
    // value, such as "CANCELLED", gets a grey pill that shows the raw status text.
    val (bg, fg, statusLabel) = when (row.status) {
        "SUBMITTED" -> Triple(Color(0xFFFFB300), Color(0xFF7E5500), stringResource(R.string.purchases_status_submitted))
        "APPROVED" -> Triple(Color(0xFF4CAF50), Color(0xFF1B5E20), stringResource(R.string.purchases_status_approved))
        "REJECTED" -> Triple(Color(0xFFDC2626), Color(0xFF7F1D1D), stringResource(R.string.purchases_status_rejected))
        else -> Triple(Color(0xFFB0B0B0), Color(0xFF555555), row.status)
    }
    // A null or blank invoice number gives null, so the date line ends without the " · " invoice
    // part.
    val invoiceRef = row.invoiceNumber?.takeIf { it.isNotBlank() }
        ?.let { stringResource(R.string.purchases_invoice_no, it) }
    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.ref_price_label, formatSar(row.total)),
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(bg.copy(alpha = .2f))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) { Text(statusLabel, color = fg, style = MaterialTheme.typography.labelSmall) }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                buildString {
                    // When the supplier name is null, the no-invoice text takes its place.
                    // Category and branch are each appended only when present, so supplier "X"
                    // with only branch "B" reads "X · 🏪 B".
                    append(row.supplierNameText ?: noInvoice)
                    row.categoryNameAr?.let { append(" · $it") }
                    row.branchNameAr?.let { append(" · 🏪 $it") }
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(2.dp))
            Text(
                buildString {
                    append("🗓️ " + formatKsaDate(row.purchaseDate))
                    invoiceRef?.let { append(" · $it") }
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Locale.US fixes a comma for grouping and a dot for decimals, whatever the device locale, with
 * exactly two decimals. For example, 1234.5 becomes "1,234.50".
 */
private fun formatSar(v: Double): String =
    "%,.2f".format(Locale.US, v)

/** ISO instant → yyyy-MM-dd (Saudi time); falls back to the first 10 characters if it can't be parsed. */
private fun formatKsaDate(iso: String): String {
    // Instant.parse throws on anything that is not an ISO instant, and runCatching turns that into
    // the fallback. A plain yyyy-MM-dd string is exactly ten characters, so it comes back
    // unchanged.
    return runCatching {
        // The date is formatted in Riyadh time, not the device zone, so an instant late in the
        // UTC day shows its Saudi date everywhere.
        DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH)
            .withZone(ZoneId.of("Asia/Riyadh"))
            .format(Instant.parse(iso))
    }.getOrElse { iso.take(10) }
}
