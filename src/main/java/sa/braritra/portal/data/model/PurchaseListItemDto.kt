/*
 * Holds one purchase row as kotlinx.serialization decodes it; date and status stay raw strings,
 * with no parsing or checks here.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so JSON without those keys still decodes, while the five fields
 * without defaults must be present.
 */
@Serializable
data class PurchaseListItemDto(
    val id: String,
    val purchaseDate: String,
    val total: Double,
    val status: String,
    val hasInvoice: Boolean,
    val supplierNameText: String? = null,
    val invoiceNumber: String? = null,
    val categoryNameAr: String? = null,
    val categoryNameEn: String? = null,
    val branchNameAr: String? = null,
    val fileType: String? = null,
    val fileUrl: String? = null,
)
