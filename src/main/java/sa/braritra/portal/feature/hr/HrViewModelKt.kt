package sa.braritra.portal.feature.hr

import java.time.YearMonth
import java.time.ZoneId

/**
 * Uses Riyadh local time, so near midnight on a month's last day the month can differ from the
 * device zone's month.
 */
internal fun currentKsaMonth(): String = YearMonth.now(ZoneId.of("Asia/Riyadh")).toString()
