/*
 * Holds a branch id with an Arabic name and an optional English name, which defaults to null when
 * absent.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CashBranch(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
)
