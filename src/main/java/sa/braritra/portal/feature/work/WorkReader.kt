/*
 * Declares suspending reads returning WorkList or WorkReceipt, each declared to throw
 * WorkReadFailure, and checks user-entered quantity text.
 */
package sa.braritra.portal.feature.work

import java.math.BigDecimal

interface WorkReader {
    @Throws(WorkReadFailure::class)
    suspend fun tasks(): WorkList
    @Throws(WorkReadFailure::class)
    suspend fun receipts(): WorkList
    @Throws(WorkReadFailure::class)
    suspend fun task(id: String): WorkList
    @Throws(WorkReadFailure::class)
    suspend fun receipt(id: String): WorkReceipt
}

fun normalizeWorkQuantity(raw: String): String? {
    // Arabic-Indic and Extended Arabic-Indic digits and the Arabic decimal separator become ASCII
    val normalized = raw.trim()
        .map { ch ->
            when {
                // Subtracting the range start gives an offset 0..9, which is added to '0' to get
                // the ASCII digit.
                ch in '\u0660'..'\u0669' -> '0' + (ch - '\u0660')
                ch in '\u06f0'..'\u06f9' -> '0' + (ch - '\u06f0')
                ch == '\u066b' -> '.'
                else -> ch
            }
        }
        .joinToString("")
    // Allows only plain digits with up to six decimals, so "12.5" passes while "-1", "1e3" and
    // "1,000" fail.
    val whole = normalized.matches("[0-9]+(?:\\.[0-9]{1,6})?".toRegex())
    val number = normalized.toBigDecimalOrNull()
    // Returns the normalized text rather than the BigDecimal; zero is accepted and the 1000000 cap
    // is inclusive.
    return normalized.takeIf {
        whole && number != null && number.signum() >= 0 && number <= BigDecimal("1000000")
    }
}
