/*
 * Loading flag, error and reports data. Unlike the detail states, it starts out not loading.
 */
package sa.braritra.portal.feature.checklist

import sa.braritra.portal.data.model.ChecklistReportsResponse

internal data class ReportsState(
    val loading: Boolean = false,
    val error: String? = null,
    val data: ChecklistReportsResponse? = null
)
