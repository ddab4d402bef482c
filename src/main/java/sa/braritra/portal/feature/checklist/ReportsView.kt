package sa.braritra.portal.feature.checklist

/**
 * Which reports screen is shown; detail cases carry the id to fetch.
 */
private sealed class ReportsView {
    object List : ReportsView()
    data class InstanceDetail(val id: String) : ReportsView()
    object Alerts : ReportsView()
    data class AlertDetail(val id: String) : ReportsView()
}
