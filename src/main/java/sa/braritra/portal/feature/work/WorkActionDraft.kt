/*
 * Pairs evidence and quantities text as plain strings, without a serialization annotation.
 */
package sa.braritra.portal.feature.work

data class WorkActionDraft(
    val evidence: String,
    val quantities: String,
)
