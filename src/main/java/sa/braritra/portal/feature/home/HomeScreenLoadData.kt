package sa.braritra.portal.feature.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import sa.braritra.portal.core.AppContainer
import sa.braritra.portal.data.model.ShiftWeekResponse
import sa.braritra.portal.data.model.ViolationDto

// Loads the shift week and the violations in parallel.
internal suspend fun CoroutineScope.loadHomeData(
    container: AppContainer,
): Pair<Result<ShiftWeekResponse>, Result<List<ViolationDto>>> {
    val schedDef = async { container.hrV2Repository.shiftWeek() }
    val violDef = async { container.hrV2Repository.violations() }
    // Both requests run before either is awaited; each failure stays inside its own Result.
    return schedDef.await() to violDef.await()
}
