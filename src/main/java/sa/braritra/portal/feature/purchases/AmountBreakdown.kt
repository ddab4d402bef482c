/*
 * Holds an amount split into subtotal, VAT and total as BigDecimal values.
 */
package sa.braritra.portal.feature.purchases

import java.math.BigDecimal

data class AmountBreakdown(
    val subtotal: BigDecimal,
    val vat: BigDecimal,
    val total: BigDecimal,
)
