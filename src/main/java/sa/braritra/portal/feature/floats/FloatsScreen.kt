/*
 * Shows every float holder with their balance and spend progress, and lets managers record a
 * top-up transfer to a holder. FloatsScreen builds a FloatsViewModel from the app container, loads
 * it once, and renders its state as a total card followed by one card per holder. The local
 * transferTo state switches between the list and TransferSheet. Choosing a holder opens the form;
 * a successful submit clears the selection and reloads, so the list shows the new balance. The
 * money and todayKsa helpers fix number and date formats whatever the device locale and time zone.
 */
package sa.braritra.portal.feature.floats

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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.data.model.FloatHolderDto

/**
 * NEGATIVE marks overspent balances, a negative total and a bar past 100%; LOW marks low-balance
 * warnings and a bar above 80%.
 */
private val NEGATIVE = Color(0xFFDC2626)
private val LOW = Color(0xFFF59E0B)

@Composable
fun FloatsScreen(onClose: () -> Unit) {
    // The cast throws unless the application object is a JarPortalApp.
    val container = (LocalContext.current.applicationContext as JarPortalApp).container
    // remember keeps one view model while this composable stays in composition; leaving the screen
    // and returning builds a new one.
    val vm: FloatsViewModel = remember { FloatsViewModel(container.floatRepository) }
    val state by vm.state.collectAsState()
    // Null shows the holder list; a holder replaces the whole screen with the transfer form for
    // that holder.
    var transferTo by remember { mutableStateOf<FloatHolderDto?>(null) }

    // The Unit key runs load once on entering composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The delegated state is copied to a local val so it can be smart cast. The form's lambdas
    // then keep this exact holder.
    val target = transferTo
    if (target != null) {
        TransferSheet(
            holder = target,
            onDone = {
                transferTo = null
                vm.load()
            },
            onCancel = { transferTo = null },
            submit = { amount, date, reference, note ->
                vm.topUp(target.userId, amount, date, reference, note)
            },
        )
        // The form replaces the Scaffold entirely, so its back arrow calls onCancel and returns to
        // the list rather than closing the screen.
        return
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.floats_title)) }, navigationIcon = { IconButton(onClose) { Icon(Icons.Default.ArrowBack, contentDescription = null) } }) },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            // The order of branches matters: loading wins, then the specific no_floats_access code
            // gets its own message before any other error. The empty text shows only when loading
            // has finished without error.
            when {
                state.loading -> CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                state.error == "no_floats_access" -> Text(
                    stringResource(R.string.floats_no_access),
                    modifier = Modifier.padding(16.dp),
                )
                state.error != null -> Text(
                    stringResource(R.string.floats_load_error, state.error ?: ""),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
                // A null list and an empty list both end here, which is why the non-null assertion
                // in the else branch cannot fail.
                state.holders.isNullOrEmpty() -> Text(
                    stringResource(R.string.floats_empty),
                    modifier = Modifier.padding(16.dp),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The total is the first lazy item, so it scrolls away with the holders
                    // instead of staying fixed.
                    item { TotalCard(state.holders.orEmpty()) }
                    items(state.holders!!) { holder ->
                        HolderCard(holder, state.canManage) { transferTo = holder }
                    }
                }
            }
        }
    }
}

@Composable
private fun TotalCard(holders: List<FloatHolderDto>) {
    // The sum can go below zero when overspent holders outweigh the rest. For example, balances
    // 500 and -700 give -200, drawn in NEGATIVE.
    val outstanding = holders.sumOf { it.balance }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(stringResource(R.string.floats_outstanding), style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.ref_price_label, money(outstanding)),
                fontWeight = FontWeight.Bold,
                color = if (outstanding < 0) NEGATIVE else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                stringResource(R.string.floats_holder_count, holders.size),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun HolderCard(holder: FloatHolderDto, canManage: Boolean, onTransfer: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(holder.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Negative takes precedence over low; any other balance is drawn green.
                Text(
                    stringResource(R.string.ref_price_label, money(holder.balance)),
                    color = when {
                        holder.isNegative -> NEGATIVE
                        holder.isLow -> LOW
                        else -> Color(0xFF1B5E20)
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.floats_holder_summary, money(holder.toppedUp), money(holder.spent), holder.purchaseCount),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // Bar showing the share of the topped-up amount already spent.
            SpendBar(holder.toppedUp, holder.spent)
            // The overspent banner negates the balance so the amount reads positive: a balance of
            // -150.5 shows as 150.50.
            if (holder.isNegative) {
                Spacer(Modifier.height(8.dp))
                Banner(stringResource(R.string.floats_overspent, money(-holder.balance)), NEGATIVE)
            } else if (holder.isLow) {
                Spacer(Modifier.height(8.dp))
                // A low holder with no threshold shows 0.00 in the banner.
                Banner(stringResource(R.string.floats_low, money(holder.lowThreshold ?: 0.0)), LOW)
            }
            // The transfer button appears only when the state says the user can manage floats.
            if (canManage) {
                Spacer(Modifier.height(10.dp))
                Button(onClick = onTransfer, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.floats_record_transfer))
                }
            }
        }
    }
}

@Composable
private fun SpendBar(toppedUp: Double, spent: Double) {
    // A zero or negative top-up gives a full bar and avoids dividing by zero. Otherwise the ratio
    // is clamped to 0..1, so 850 spent of 1000 gives 0.85 and 1200 of 1000 gives 1.
    val frac = if (toppedUp <= 0) 1f else (spent / toppedUp).coerceIn(0.0, 1.0).toFloat()
    // Overspending is tested on the raw amounts because frac is clamped at 1: 1200 of 1000 is
    // NEGATIVE and 850 of 1000 is LOW. With nothing topped up and nothing spent, frac is 1, so the
    // bar is LOW.
    val tint = when {
        spent > toppedUp -> NEGATIVE
        frac > 0.8f -> LOW
        else -> Color(0xFF4CAF50)
    }
    // The grey track spans the full width, and the inner box fills frac of it in the tint colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(0xFFE5E5E5)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(frac)
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(tint),
        )
    }
}

@Composable
private fun Banner(text: String, tint: Color) {
    // The background uses the tint at 12% alpha while the text uses the full tint.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(tint.copy(alpha = 0.12f))
            .padding(10.dp),
    ) { Text(text, color = tint, style = MaterialTheme.typography.bodySmall) }
}

// ── Transfer form ─────────────────────────────────────────────────────

@Composable
private fun TransferSheet(
    holder: FloatHolderDto,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    submit: suspend (String, String, String, String) -> Result<String>,
) {
    // All fields stay as raw strings; nothing is parsed or validated here. Values are trimmed and
    // handed to submit, and only the message of a failed Result reaches the user.
    var amount by remember { mutableStateOf("") }
    // The date field starts as today's date in Riyadh and can be freely edited.
    var date by remember { mutableStateOf(todayKsa()) }
    var reference by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the form, so leaving it through cancel also cancels a submit that is
    // still running.
    val scope = rememberCoroutineScope()
    // The fallback text is read during composition because stringResource cannot be called from
    // inside the coroutine.
    val saveFailedMsg = stringResource(R.string.floats_save_failed)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.floats_transfer_to, holder.name)) },
                navigationIcon = { IconButton(onCancel) { Icon(Icons.Default.ArrowBack, contentDescription = null) } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.floats_current_balance, money(holder.balance)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.floats_amount)) },
                isError = error != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            OutlinedTextField(
                value = date,
                onValueChange = { date = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.floats_transfer_date)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = reference,
                onValueChange = { reference = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.floats_reference)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.floats_note)) },
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The busy check blocks a second tap before recomposition has disabled the button. On
            // success busy stays true, because onDone removes the form. On failure the error is
            // shown, falling back to the generic message when the exception has none, and the
            // button is re-enabled.
            Button(
                onClick = {
                    if (busy) return@Button
                    busy = true; error = null
                    scope.launch {
                        submit(
                            amount.trim(),
                            date.trim(),
                            reference.trim(),
                            note.trim(),
                        ).fold(
                            onSuccess = { onDone() },
                            onFailure = { error = it.message ?: saveFailedMsg; busy = false },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && amount.isNotBlank(),
            ) {
                if (busy) CircularProgressIndicator(strokeWidth = 2.dp) else Text(stringResource(R.string.floats_save_transfer))
            }
            TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.action_cancel))
            }
        }
    }
}

/**
 * US locale fixes comma grouping and a dot decimal: 1234.5 becomes 1,234.50 and -200.0 becomes
 * -200.00.
 */
private fun money(v: Double): String = String.format(Locale.US, "%,.2f", v)

/**
 * The fixed zone makes the date follow Riyadh time (UTC+3) rather than the device, so 22:30 UTC
 * already gives the next day. Locale.ENGLISH keeps the digits Western.
 */
private fun todayKsa(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH)
    .withZone(ZoneId.of("Asia/Riyadh"))
    .format(Instant.now())
