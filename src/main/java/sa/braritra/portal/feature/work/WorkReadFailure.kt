/*
 * Exception type declared by WorkReader's methods; it carries only an unavailable flag.
 */
package sa.braritra.portal.feature.work

class WorkReadFailure(
    val unavailable: Boolean,
) : Exception()
