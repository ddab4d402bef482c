package sa.braritra.portal.feature.purchases

import java.math.BigDecimal
import java.math.RoundingMode

/** KSA VAT rate (15%). */
const val VAT_RATE_PERCENT = 15

/** [VAT_RATE_PERCENT] as a BigDecimal divisor (0.15). */
val VAT_RATE: BigDecimal = BigDecimal("0.15")

private val ZERO_2DP: BigDecimal = BigDecimal.ZERO.setScale(2)

/**
 * The user enters ONE amount plus whether VAT is already INCLUDED or
 * the amount is PRE-VAT; this derives the breakdown (subtotal, VAT,
 * total), all at 2 dp.
 */
fun splitAmount(amount: BigDecimal, mode: AmountMode, vatExempt: Boolean): AmountBreakdown {
    // Input is rounded to 2 dp before any split, so 10.005 is treated as 10.01.
    val total = amount.setScale(2, RoundingMode.HALF_UP)
    if (vatExempt) return AmountBreakdown(total, ZERO_2DP, total)
    return when (mode) {
        AmountMode.INCLUSIVE -> {
            // Subtotal is derived first and VAT taken as the remainder, so subtotal plus VAT
            // always equals the total exactly; e.g. 100.00 gives 86.96 + 13.04.
            val subtotal = total.divide(BigDecimal.ONE + VAT_RATE, 2, RoundingMode.HALF_UP)
            AmountBreakdown(subtotal, total - subtotal, total)
        }
        AmountMode.EXCLUSIVE -> {
            // VAT is rounded on its own before adding; e.g. 10.01 pre-VAT gives 1.50 VAT (1.5015
            // rounded) and a 11.51 total.
            val vat = (total * VAT_RATE).setScale(2, RoundingMode.HALF_UP)
            AmountBreakdown(total, vat, total + vat)
        }
    }
}

/**
 * Parse of the trimmed amount input. Returns null for blank,
 * unreadable or non-positive input.
 */
fun parseAmount(raw: String): BigDecimal? {
    val cleaned = raw.trim()
    if (cleaned.isEmpty()) return null
    // BigDecimal rejects thousands separators and other non-numeric text; those, zero and
    // negatives all yield null.
    return runCatching { BigDecimal(cleaned) }.getOrNull()?.takeIf { it > BigDecimal.ZERO }
}

/** Wire formatting — 2-dp plain string. */
fun BigDecimal.toWire(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()
