/*
 * Draws the purchase entry overlay over a PurchaseEntryViewModel created once per composition with
 * the purchase repository, and renders whatever its state flow holds. The screen shows one of four
 * bodies: a spinner, a load error with retry, a saved confirmation, or the form. A
 * duplicate-warning dialog appears on top whenever the state carries a duplicate message. A picked
 * invoice file is copied into the cache and handed to the view model, which reports reading
 * progress back through extractStatus. The form only reads state and forwards each edit to a
 * view-model setter; saving goes through submit, with allowDuplicate after a warning.
 */
package sa.braritra.portal.feature.purchases

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.Chip
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.JarHeader
import sa.braritra.portal.core.ui.PrimaryAction
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.pick

/**
 * Overlay.Purchase: record a purchase. An invoice photo or PDF is read to fill the form; the
 * amount is typed with or without VAT and split here; a purchase without an invoice carries no VAT.
 */
@Composable
fun PurchaseEntryScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val container = (context.applicationContext as JarPortalApp).container
    // Held with remember, not a ViewModelProvider. It and its state last only while this
    // composition does, so a configuration change starts a fresh view model.
    val vm = remember { PurchaseEntryViewModel(container.purchaseRepository) }
    val s by vm.state.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Only an exact application/pdf type counts as a PDF. Every other type is saved with a
            // .jpg extension.
            val isPdf = context.contentResolver.getType(uri) == "application/pdf"
            // The shown name is the Uri's last path segment after its final slash, or "invoice"
            // when the Uri has none.
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "invoice"
            // The timestamp gives each pick its own cache file, so a new pick never overwrites the
            // file of an earlier one.
            val file = File(context.cacheDir, "purchase_${System.currentTimeMillis()}" + if (isPdf) ".pdf" else ".jpg")
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            vm.onFilePicked(file, isPdf, name)
        }
    }

    Column(Modifier.fillMaxSize().background(Jar.ground)) {
        JarHeader(stringResource(R.string.purchases_entry_title), onClose)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The branches are checked in order. Loading wins over an error, an error hides the
            // saved card, and the form appears only when none of the others apply.
            when {
                s.loading -> CircularProgressIndicator(color = Jar.olive)
                s.loadError != null -> {
                    // Only the no_purchases_access code gets the no-access text. Any other error
                    // shows the generic load error.
                    Text(stringResource(if (s.loadError == "no_purchases_access") R.string.purchases_no_access else R.string.purchases_load_error), color = Jar.danger)
                    SecondaryAction(stringResource(R.string.purchases_retry), onClick = vm::load)
                }
                s.donePurchaseId != null -> JarCard(background = Jar.sageSoft) {
                    Text(stringResource(R.string.purchases_saved_title), color = Jar.sageText, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.purchases_saved_body), color = Jar.ink)
                    PrimaryAction(stringResource(R.string.purchases_done), onClick = onClose)
                }
                else -> Form(s, vm) { picker.launch("*/*") }
            }
        }
    }

    // The dialog is drawn over whichever body is showing. Confirming resubmits with allowDuplicate
    // set to true. Dismissing, or going back to edit, hands control back to the view model through
    // dismissDuplicate.
    s.duplicateMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = vm::dismissDuplicate,
            title = { Text(stringResource(R.string.purchases_duplicate_title)) },
            text = { Text(msg.ifBlank { stringResource(R.string.purchases_duplicate_default) }) },
            confirmButton = { TextButton({ vm.submit(allowDuplicate = true) }) { Text(stringResource(R.string.purchases_save_anyway)) } },
            dismissButton = { TextButton(vm::dismissDuplicate) { Text(stringResource(R.string.purchases_back_to_edit)) } },
        )
    }
}

/**
 * A single-line, full-width text field whose label is a string resource id.
 */
@Composable
private fun Field(value: String, label: Int, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(stringResource(label)) }, singleLine = true, modifier = Modifier.fillMaxWidth())

/**
 * Stateless: every value comes from s, and every change is sent to vm.
 */
@Composable
private fun Form(s: PurchaseEntryUiState, vm: PurchaseEntryViewModel, onPickFile: () -> Unit) {
    JarCard {
        Text(stringResource(R.string.purchases_section_invoice), color = Jar.ink, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips take their selection from the single hasInvoice flag, so exactly one of
            // them is selected at a time.
            Chip(stringResource(R.string.purchases_has_invoice), s.hasInvoice) { vm.setHasInvoice(true) }
            Chip(stringResource(R.string.purchases_no_invoice), !s.hasInvoice) { vm.setHasInvoice(false) }
        }
        if (!s.hasInvoice) Text(stringResource(R.string.purchases_no_invoice_note), color = Jar.muted, fontSize = 13.sp)
        // With a file attached, the form shows its name, a remove button and the reading status.
        // Without one, it shows the pick button and, in invoice mode, a help line.
        if (s.fileName != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.purchases_invoice_photo_name, s.fileName), color = Jar.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                SecondaryAction(stringResource(R.string.purchases_remove_file), compact = true, onClick = vm::clearFile)
            }
            when (s.extractStatus) {
                ExtractStatus.RUNNING -> Text(stringResource(R.string.purchases_reading), color = Jar.muted, fontSize = 13.sp)
                ExtractStatus.OK -> Text(stringResource(R.string.purchases_extract_ok), color = Jar.sageText, fontSize = 13.sp)
                ExtractStatus.LOW_CONFIDENCE -> Text(stringResource(R.string.purchases_extract_low), color = Jar.warnText, fontSize = 13.sp)
                ExtractStatus.UNAVAILABLE -> Text(stringResource(R.string.purchases_extract_unavailable), color = Jar.muted, fontSize = 13.sp)
                // Before reading starts, no status line is shown.
                ExtractStatus.IDLE -> Unit
            }
        } else {
            SecondaryAction(stringResource(R.string.purchases_pick_file), onClick = onPickFile)
            if (s.hasInvoice) Text(stringResource(R.string.purchases_invoice_help), color = Jar.muted, fontSize = 12.sp)
        }
    }
    JarCard {
        Text(stringResource(R.string.purchases_section_classification), color = Jar.ink, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.purchases_category_label), color = Jar.muted, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Category names go through pick, which chooses between the Arabic and English names.
            s.categories.forEach { c -> Chip(pick(c.nameAr, c.nameEn), s.categoryId == c.id) { vm.setCategory(c.id) } }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The general chip stands for an empty branch id. It is selected whenever the id is
            // blank, and tapping it clears the id.
            Chip(stringResource(R.string.purchases_branch_general), s.branchId.isBlank()) { vm.setBranch("") }
            s.branches.forEach { b -> Chip(b.nameAr, s.branchId == b.id) { vm.setBranch(b.id) } }
        }
    }
    // The supplier, invoice number, date and VAT fields appear only in invoice mode.
    if (s.hasInvoice) {
        JarCard {
            Text(stringResource(R.string.purchases_section_invoice_details), color = Jar.ink, fontWeight = FontWeight.Bold)
            Field(s.supplierName, R.string.purchases_supplier, vm::setSupplier)
            Field(s.invoiceNumber, R.string.purchases_invoice_number, vm::setInvoiceNumber)
            Field(s.invoiceDate, R.string.purchases_invoice_date, vm::setInvoiceDate)
            // The VAT number field is hidden while the invoice is marked VAT-exempt.
            if (!s.vatExempt) Field(s.vatNumber, R.string.purchases_vat_number, vm::setVatNumber)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(s.vatExempt, vm::setVatExempt)
                Text(stringResource(R.string.purchases_vat_exempt), color = Jar.ink)
            }
            if (s.vatExempt) Text(stringResource(R.string.purchases_vat_exempt_note), color = Jar.muted, fontSize = 12.sp)
        }
    }
    JarCard {
        // showsVat chooses between the two amount headings and controls whether the
        // inclusive/exclusive choice and the subtotal and VAT lines appear.
        Text(stringResource(if (s.showsVat) R.string.purchases_section_amount_4 else R.string.purchases_section_amount_3), color = Jar.ink, fontWeight = FontWeight.Bold)
        if (s.showsVat) {
            Text(stringResource(R.string.purchases_amount_mode_label), color = Jar.muted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(stringResource(R.string.purchases_amount_incl), s.amountMode == AmountMode.INCLUSIVE) { vm.setAmountMode(AmountMode.INCLUSIVE) }
                Chip(stringResource(R.string.purchases_amount_excl), s.amountMode == AmountMode.EXCLUSIVE) { vm.setAmountMode(AmountMode.EXCLUSIVE) }
            }
        }
        Field(s.amountInput, R.string.purchases_amount_paid, vm::setAmount)
        // The breakdown comes from the view model. Nothing is drawn for it while it is null, and
        // without VAT only the total paid is shown.
        s.breakdown?.let { b ->
            if (s.showsVat) {
                Text(stringResource(R.string.purchases_before_vat, b.subtotal.toWire()), color = Jar.muted, fontSize = 13.sp)
                Text(stringResource(R.string.purchases_vat_pct, VAT_RATE_PERCENT, b.vat.toWire()), color = Jar.muted, fontSize = 13.sp)
            }
            Text(stringResource(R.string.purchases_total_paid, b.total.toWire()), color = Jar.ink, fontWeight = FontWeight.Bold)
        }
        // The warning shows the VAT read from the invoice, or 0.0 when none was read.
        if (s.vatDisagreesWithInvoice) Text(stringResource(R.string.purchases_vat_mismatch, s.extractedVat ?: 0.0), color = Jar.warnText, fontSize = 13.sp)
    }
    Field(s.purchaseDate, R.string.purchases_spend_date, vm::setPurchaseDate)
    Field(s.note, R.string.purchases_note, vm::setNote)
    s.error?.let { Text(it, color = Jar.danger) }
    // The button is enabled only by canSubmit, and its label changes while a save is in progress.
    // This path calls submit without arguments; the duplicate dialog is the one that passes
    // allowDuplicate.
    PrimaryAction(stringResource(if (s.submitting) R.string.purchases_saving else R.string.purchases_save), enabled = s.canSubmit, fillWidth = true) { vm.submit() }
}
