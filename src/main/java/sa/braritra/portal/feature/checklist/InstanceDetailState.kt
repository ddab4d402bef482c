/*
 * Loading flag, error and loaded detail for one checklist instance, starting in the loading state.
 */
package sa.braritra.portal.feature.checklist

import sa.braritra.portal.data.model.ChecklistInstanceDetail

internal data class InstanceDetailState(
    val loading: Boolean = true,
    val error: String? = null,
    val data: ChecklistInstanceDetail? = null
)
