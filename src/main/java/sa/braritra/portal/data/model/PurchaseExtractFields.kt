package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Fields extracted from a purchase invoice: the supplier, invoice number/date,
 * VAT number, and the net / VAT / gross totals.
 *
 * Every field is optional and defaults to `null`; [confidence] defaults to `0.0`.
 */
@Serializable
data class PurchaseExtractFields(
    val supplierName: String? = null,
    val invoiceNumber: String? = null,
    val invoiceDate: String? = null,
    val vatNumber: String? = null,
    val subtotal: Double? = null,
    val vatAmount: Double? = null,
    val total: Double? = null,
    val confidence: Double = 0.0,
)
