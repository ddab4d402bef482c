package sa.braritra.portal.feature.purchases

import java.math.BigDecimal
import kotlin.math.abs
import sa.braritra.portal.data.model.PurchaseBranchDto
import sa.braritra.portal.data.model.PurchaseCategoryDto
import sa.braritra.portal.feature.cash.todayKsa

/** Everything the entry screen needs to render, as one immutable snapshot. */
data class PurchaseEntryUiState(
    val loading: Boolean = true,
    val loadError: String? = null,
    val categories: List<PurchaseCategoryDto> = emptyList(),
    val branches: List<PurchaseBranchDto> = emptyList(),

    /** Picked file, plus the extraction state. */
    val fileName: String? = null,
    val isPdf: Boolean = false,
    val extractStatus: ExtractStatus = ExtractStatus.IDLE,

    val categoryId: String = "",
    val branchId: String = "",

    /** false = off-invoice purchase (no bill to verify against). */
    val hasInvoice: Boolean = true,

    /** Invoice details, editable before submit. */
    val supplierName: String = "",
    val invoiceNumber: String = "",
    val invoiceDate: String = "",

    val vatNumber: String = "",
    /** Raw entered amount, exactly as typed. */
    val amountInput: String = "",
    val amountMode: AmountMode = AmountMode.INCLUSIVE,
    val vatExempt: Boolean = false,

    /** Defaults to today, KSA. */
    val purchaseDate: String = todayKsa(),

    val note: String = "",

    /** True when a value was filled by AI. */
    val aiAssisted: Boolean = false,
    /** VAT the extractor read off the bill — compared against our derivation. */
    val extractedVat: Double? = null,

    val submitting: Boolean = false,
    /** Inline error message for the submit attempt. */
    val error: String? = null,
    /** Message for the duplicate case. */
    val duplicateMessage: String? = null,
    /** Id of the created purchase, once submitted. */
    val donePurchaseId: String? = null,
) {
    /** Parsed base amount, or null when blank/unreadable. */
    val amount: BigDecimal? get() = parseAmount(amountInput)

    /**
     * Off-invoice purchases are split as VAT-exempt, so the whole amount becomes the total and VAT
     * is zero whatever the amount mode says.
     */
    val breakdown: AmountBreakdown?
        get() = amount?.let { splitAmount(it, amountMode, vatExempt = vatExempt || !hasInvoice) }

    /** Off-invoice purchases carry no VAT. */
    val showsVat: Boolean get() = hasInvoice && !vatExempt

    /**
     * The extractor's VAT reading vs OUR derivation. Computed, never stored.
     */
    val vatDisagreesWithInvoice: Boolean
        get() {
            // With VAT hidden (exempt or off-invoice) the derived VAT is zero, so any comparison
            // would be a false alarm.
            if (!showsVat) return false
            val invoiceVat = extractedVat ?: return false
            // Null when the amount is blank, unreadable or not positive; no warning is shown until
            // a usable amount exists.
            val derived = breakdown?.vat?.toDouble() ?: return false
            // A gap of up to two halalas is tolerated, since the extractor's figure and ours may
            // round differently; e.g. 15.00 read vs 15.01 derived still agrees.
            return abs(invoiceVat - derived) > 0.02
        }

    /** What the submit action needs before it is enabled. */
    val canSubmit: Boolean
        get() = !submitting
            && extractStatus != ExtractStatus.RUNNING
            && categoryId.isNotBlank()
            && breakdown != null
            && (!hasInvoice || supplierName.isNotBlank())
}
