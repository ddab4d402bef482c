package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

// ── Create purchase ───────────────────────────────────────

@Serializable
data class PurchaseCreateResponse(val purchaseId: String)
