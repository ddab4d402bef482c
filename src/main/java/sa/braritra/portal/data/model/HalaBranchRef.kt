/*
 * Serializable branch reference; the English name may be omitted and then defaults to null.
 */
package sa.braritra.portal.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HalaBranchRef(
    val id: String,
    val nameAr: String,
    val nameEn: String? = null,
)
