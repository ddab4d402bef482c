package sa.braritra.portal.feature.purchases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.braritra.portal.data.repository.DuplicatePurchaseException
import sa.braritra.portal.data.repository.PurchaseRepository

/**
 * Drives the Purchase Entry fast-entry form and the optional AI "Scan invoice"
 * assist. The scanner only FILLS editable fields; the worker always Submits
 * explicitly. Amounts are typed VAT-INCLUSIVE ("the invoice total") or
 * VAT-EXCLUSIVE ("a receipt without VAT") — a toggle switches between them and
 * the split is computed locally (no-invoice purchases send no VAT). Failure of
 * the scanner is non‑fatal: the manual form always stands.
 */
class PurchaseEntryViewModel(private val repo: PurchaseRepository) : ViewModel() {

    /** The prepared file the worker picked (the raw file if preparation failed); sent with Submit. */
    private var pickedFile: File? = null
    /** The preparation and scan of the file picked last; a new pick or a clear cancels it. */
    private var fileJob: Job? = null

    private val _state = MutableStateFlow(PurchaseEntryUiState())
    val state: StateFlow<PurchaseEntryUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        // A reload keeps the fields already entered and only resets the loading and error flags.
        _state.value = _state.value.copy(loading = true, loadError = null)
        viewModelScope.launch {
            repo.loadFormData()
                .onSuccess { d ->
                    _state.value = _state.value.copy(
                        loading = false,
                        categories = d.categories,
                        branches = d.branches,
                        // a single category auto-selects
                        categoryId = _state.value.categoryId.ifBlank {
                            // Only a blank selection is replaced, so reloading never overrides a
                            // category the worker already chose; with several categories none is
                            // picked.
                            if (d.categories.size == 1) d.categories.first().id else ""
                        },
                    )
                }
                .onFailure { _state.value = _state.value.copy(loading = false, loadError = it.message ?: "load_failed") }
        }
    }

    /** Worker picked a file (photo or PDF). Prepare it for upload, then extract. */
    fun onFilePicked(raw: File, isPdf: Boolean, displayName: String) {
        _state.value = _state.value.copy(
            fileName = displayName, isPdf = isPdf,
            extractStatus = ExtractStatus.RUNNING, error = null, duplicateMessage = null,
        )
        fileJob?.cancel()
        fileJob = viewModelScope.launch {
            val prepared = withContext(Dispatchers.IO) {
                // A failed preparation falls back to the raw file, so a picked file is never lost
                // because of it; extraction and Submit then use the raw file.
                runCatching { repo.prepareForUpload(raw, isPdf) }.getOrDefault(raw)
            }
            pickedFile = prepared

            // Best-effort AI extract — never blocks the form.
            val fields = withContext(Dispatchers.IO) { repo.extract(prepared, isPdf) }
            if (fields == null) {
                _state.value = _state.value.copy(extractStatus = ExtractStatus.UNAVAILABLE)
                return@launch
            }
            // Snapshot taken after extraction returns, so anything typed while the scan ran counts
            // as filled and is not overwritten below.
            val cur = _state.value
            // Read the extracted TOTAL inclusive; if the invoice shows no VAT, save
            // the total as-is (VAT-exempt). Only blank fields are filled.
            val read = readAmount(fields.subtotal, fields.vatAmount, fields.total)
            // Confidence of 0.7 or above counts as OK; below it the fields are still filled but
            // flagged LOW_CONFIDENCE.
            val conf = if (fields.confidence >= 0.7) ExtractStatus.OK else ExtractStatus.LOW_CONFIDENCE
            _state.value = cur.copy(
                extractStatus = conf,
                supplierName = cur.supplierName.ifBlank { fields.supplierName.orEmpty() },
                invoiceNumber = cur.invoiceNumber.ifBlank { fields.invoiceNumber.orEmpty() },
                invoiceDate = cur.invoiceDate.ifBlank { fields.invoiceDate.orEmpty() },
                vatNumber = cur.vatNumber.ifBlank { fields.vatNumber.orEmpty() },
                amountInput = if (cur.amountInput.isBlank()) (read?.input ?: "") else cur.amountInput,
                amountMode = if (cur.amountInput.isBlank()) (read?.mode ?: cur.amountMode) else cur.amountMode,
                vatExempt = if (cur.amountInput.isBlank()) (read?.exempt ?: cur.vatExempt) else cur.vatExempt,
                aiAssisted = true,
                extractedVat = fields.vatAmount,
            )
        }
    }

    /** Remove the picked evidence and reset the scan state. */
    fun clearFile() {
        // Drops the evidence sent with Submit; the text fields the scan filled are kept for the
        // worker to edit.
        fileJob?.cancel()
        pickedFile = null
        _state.value = _state.value.copy(
            fileName = null, isPdf = false, extractStatus = ExtractStatus.IDLE,
            aiAssisted = false, extractedVat = null,
        )
    }

    // ---- field setters ----
    fun setCategory(v: String) { _state.value = _state.value.copy(categoryId = v) }
    fun setBranch(v: String) { _state.value = _state.value.copy(branchId = v) }
    fun setHasInvoice(v: Boolean) { _state.value = _state.value.copy(hasInvoice = v) }
    fun setSupplier(v: String) { _state.value = _state.value.copy(supplierName = v) }
    /**
     * Invoice number, VAT number and amount are normalized as typed; supplier, note and dates are
     * stored unchanged.
     */
    fun setInvoiceNumber(v: String) { _state.value = _state.value.copy(invoiceNumber = normalizeDigits(v)) }
    fun setInvoiceDate(v: String) { _state.value = _state.value.copy(invoiceDate = v) }
    /** Non-Latin digits in the VAT number are converted to ASCII as typed. */
    fun setVatNumber(v: String) { _state.value = _state.value.copy(vatNumber = normalizeDigits(v)) }
    fun setAmount(v: String) { _state.value = _state.value.copy(amountInput = normalizeDigits(v)) }
    fun setAmountMode(v: AmountMode) { _state.value = _state.value.copy(amountMode = v) }
    fun setPurchaseDate(v: String) { _state.value = _state.value.copy(purchaseDate = v) }
    fun setNote(v: String) { _state.value = _state.value.copy(note = v) }
    fun dismissDuplicate() { _state.value = _state.value.copy(duplicateMessage = null) }

    /** Toggle VAT-exempt; turning it on clears the VAT number. */
    fun setVatExempt(v: Boolean) { _state.value = _state.value.copy(vatExempt = v, vatNumber = if (v) "" else _state.value.vatNumber) }

    /** Submit the form. `allowDuplicate` records it even if it looks repeated. */
    fun submit(allowDuplicate: Boolean = false) {
        val s = _state.value
        if (!s.canSubmit) return
        // A null breakdown means there is no usable amount to send, so Submit stops before any
        // state changes.
        val b = s.breakdown ?: return
        // Clearing both errors here means a retry with allowDuplicate starts without the previous
        // duplicate prompt showing.
        _state.value = s.copy(submitting = true, error = null, duplicateMessage = null)

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repo.create(
                    categoryId = s.categoryId,
                    branchId = s.branchId.ifBlank { null },
                    hasInvoice = s.hasInvoice,
                    supplierNameText = s.supplierName.takeIf { s.hasInvoice }?.trim(),
                    invoiceNumber = s.invoiceNumber.trim().ifBlank { null },
                    invoiceDate = s.invoiceDate.trim().ifBlank { null },
                    vatNumber = s.vatNumber.trim().ifBlank { null },
                    // Structurally enforced: a NO-invoice purchase has NO VAT on the wire.
                    subtotal = b.subtotal.takeIf { s.hasInvoice }?.toWire(),
                    vatAmount = b.vat.takeIf { s.hasInvoice }?.toWire(),
                    total = b.total.toWire(),
                    purchaseDate = s.purchaseDate,
                    note = s.note.trim().ifBlank { null },
                    aiAssisted = s.aiAssisted,
                    allowDuplicate = allowDuplicate,
                    file = pickedFile,
                    isPdf = s.isPdf,
                )
            }.onSuccess { id ->
                _state.value = _state.value.copy(submitting = false, donePurchaseId = id)
            }.onFailure { e ->
                if (e is DuplicatePurchaseException) {
                    // A duplicate shows the server's message with the option to record it anyway;
                    // it is not shown as a submit error.
                    _state.value = _state.value.copy(submitting = false, duplicateMessage = e.serverMessage)
                } else {
                    _state.value = _state.value.copy(
                        submitting = false, error = e.message ?: "save_failed",
                    )
                }
            }
        }
    }

    data class ReadAmount(val input: String, val mode: AmountMode, val exempt: Boolean)

    companion object {
        /**
         * Map extracted amounts onto what the worker typed + toggled. Returns
         * null when nothing usable was read.
         *   • a positive total → VAT-INCLUSIVE total; VAT-exempt when the VAT is
         *     (near) 0 or the subtotal equals the total
         *   • otherwise a positive subtotal → VAT-EXCLUSIVE subtotal
         */
        fun readAmount(subtotal: Double?, vatAmount: Double?, total: Double?): ReadAmount? {
            if (total != null && total > 0) {
                // A total is treated as VAT-free when the read VAT is within half a cent of zero
                // or the subtotal matches the total within half a cent; either one alone is
                // enough.
                val noVat = (vatAmount != null && abs(vatAmount) < 0.005) ||
                    (subtotal != null && abs(subtotal - total) < 0.005)
                return ReadAmount(fmt(total), AmountMode.INCLUSIVE, noVat)
            }
            // Reached only when no positive total was read, e.g. subtotal 100, total null gives
            // input "100" in EXCLUSIVE mode, never exempt.
            if (subtotal != null && subtotal > 0) return ReadAmount(fmt(subtotal), AmountMode.EXCLUSIVE, false)
            return null
        }

        /**
         * Whole amounts drop the ".0", so 250.0 becomes "250" while 12.5 stays "12.5", keeping the
         * filled field as a worker would type it.
         */
        private fun fmt(d: Double): String =
            if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()

        /**
         * Convert Arabic-Indic (٠-٩), Extended Arabic-Indic (۰-۹), Devanagari
         * (०-९) and fullwidth digits — and the Arabic decimal separator — to plain
         * ASCII. Applied to the NUMERIC amount/VAT/invoice fields; free text
         * (names, notes) is untouched.
         */
        fun normalizeDigits(input: String): String {
            // Each character maps to exactly one character, so the result always has the same
            // length as the input.
            if (input.isEmpty()) return input
            val sb = StringBuilder(input.length)
            for (ch in input) {
                sb.append(
                    when (ch) {
                        in '\u0660'..'\u0669' -> ('0' + (ch - '\u0660'))   // Arabic-Indic
                        in '\u06F0'..'\u06F9' -> ('0' + (ch - '\u06F0'))   // Extended Arabic-Indic
                        in '\u0966'..'\u096F' -> ('0' + (ch - '\u0966'))   // Devanagari
                        in '\uFF10'..'\uFF19' -> ('0' + (ch - '\uFF10'))   // Fullwidth
                        '\u066B' -> '.'                                     // Arabic decimal sep
                        else -> ch
                    },
                )
            }
            return sb.toString()
        }
    }
}
