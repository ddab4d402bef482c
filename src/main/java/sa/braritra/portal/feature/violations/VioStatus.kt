/*
 * Holds four string constants, each equal to its own name, for violation status values.
 */
package sa.braritra.portal.feature.violations

/** Violation status identifiers. */
object VioStatus {
    const val APPROVED = "APPROVED"
    const val NOTIFIED = "NOTIFIED"
    const val EXCUSE_SUBMITTED = "EXCUSE_SUBMITTED"
    const val WAIVED = "WAIVED"
}
