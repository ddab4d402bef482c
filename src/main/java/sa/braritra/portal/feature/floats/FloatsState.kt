/*
 * Immutable snapshot of the floats screen: loading flag, error text, manage permission and
 * holders.
 */
package sa.braritra.portal.feature.floats

import sa.braritra.portal.data.model.FloatHolderDto

internal data class FloatsState(
    val loading: Boolean = false,
    val error: String? = null,
    val canManage: Boolean = false,
    val holders: List<FloatHolderDto>? = null,
)
