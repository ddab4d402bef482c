/*
 * Validates packaging and price fields entered as text, which may use Arabic-Indic digits, and
 * computes exact BigDecimal totals and unit prices from them. calculate runs every field through
 * number, multiplies packs by containers, converts content to a base unit, then derives outer,
 * inner, per-base and tax-free prices. Any invalid field fails a require and throws
 * IllegalArgumentException. display renders results with at most six decimals.
 */
package sa.braritra.portal.feature.work

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object PackagingCalculator {
    enum class Basis { OUTER, INNER }
    enum class Tax { EXCLUDED, INCLUDED, UNKNOWN }
    /**
     * factor converts to the base unit, so 2 KG counts as 2000 g.
     */
    enum class Unit(val factor: String, val base: String) { G("1", "g"), KG("1000", "g"), ML("1", "ml"), L("1000", "ml"), PIECE("1", "piece") }
    data class Input(val packs: String, val containers: String, val content: String, val unit: Unit, val price: String, val basis: Basis, val tax: Tax, val taxRate: String, val currency: String)
    data class Result(val count: BigDecimal, val quantity: BigDecimal, val outer: BigDecimal, val inner: BigDecimal, val perBase: BigDecimal, val netOuter: BigDecimal?, val base: String, val currency: String)
    // Maps Arabic-Indic and extended Arabic-Indic digits to ASCII and the Arabic decimal separator to '.'
    fun normalize(s: String): String = s.trim().map { when { it in '٠'..'٩' -> ('0' + (it - '٠')); it in '۰'..'۹' -> ('0' + (it - '۰')); it == '٫' -> '.'; else -> it } }.joinToString("")
    /**
     * Integer mode accepts 1–4 digits, otherwise up to 9 integer and 6 fraction digits; zero is
     * rejected, so later divisions never divide by zero.
     */
    private fun number(s: String, integer: Boolean = false): BigDecimal { val n = normalize(s); require(Regex(if (integer) "[0-9]{1,4}" else "[0-9]{1,9}(\\.[0-9]{1,6})?").matches(n)); return BigDecimal(n).also { require(it > BigDecimal.ZERO) } }
    /**
     * DECIMAL128 lets non-terminating quotients such as 10/3 round instead of throwing.
     */
    private fun divide(a: BigDecimal, b: BigDecimal): BigDecimal = a.divide(b, MathContext.DECIMAL128)
    fun calculate(x: Input): Result {
        require(Regex("[A-Z]{3}").matches(x.currency))
        val count = number(x.packs, true) * number(x.containers, true)
        // PIECE content must be whole; 2 packs × 3 containers with 0.5 L gives 6 × 0.5 × 1000 =
        // 3000 ml.
        val quantity = count * number(x.content, x.unit == Unit.PIECE) * x.unit.factor.toBigDecimal()
        // With INNER the price is per container, so 2 with count 6 gives outer 12.
        val outer = number(x.price).let { if (x.basis == Basis.OUTER) it else it * count }
        val inner = divide(outer, count)
        val net = when (x.tax) {
            Tax.EXCLUDED -> outer
            // Removes included tax: rate 15 gives 115 / 1.15 = 100; rates above 100 are rejected.
            Tax.INCLUDED -> { val r = normalize(x.taxRate); require(Regex("[0-9]{1,3}(\\.[0-9]{1,6})?").matches(r)); val t = r.toBigDecimal(); require(t <= 100.toBigDecimal()); divide(outer, BigDecimal.ONE + t.movePointLeft(2)) }
            Tax.UNKNOWN -> null
        }
        // perBase divides outer by base quantity, e.g. 12 / 3000 ml = 0.004.
        return Result(count, quantity, outer, inner, divide(outer, quantity), net, x.unit.base, x.currency)
    }
    /**
     * Rounds half-up at six places, then drops trailing zeros, e.g. 0.0040000 prints as 0.004.
     */
    fun display(n: BigDecimal): String = n.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
