package sa.braritra.portal.feature.shell

/**
 * Screens shown as overlays. Excuse and Inspections carry arguments; the rest are singletons.
 */
sealed interface Overlay {
    data class Excuse(val id: String) : Overlay
    data class Inspections(val startWithNew: Boolean) : Overlay
    data object Purchase : Overlay
    data object MyPurchases : Overlay
    data object AttendanceLog : Overlay
    data object CheckIn : Overlay
    data object Violations : Overlay
    data object Hr : Overlay
    data object Notifications : Overlay
    data object ChecklistReports : Overlay
    data object Floats : Overlay
    /** A work task, opened from a notification or a push whose open value is task:ID. */
    data class Task(val id: String) : Overlay
}
