// STAND-IN: the stand-in portal's leaderboard: each user's month starts at 100 and loses points for
// the month's violations (an excused one is pending, a waived one costs nothing). Not the real portal.
package sa.braritra.portal.stub

import java.time.YearMonth

private const val POINTS_PER_VIOLATION = 5

fun StandInPortal.leaderboardRoutes() {
    route("GET", "hr/leaderboard") { req ->
        val month = YearMonth.from(today())
        fun events(userId: String) = violations(userId).filter { YearMonth.from(it.date) == month && it.status != "WAIVED" }
        val ranked = users.map { u -> u to 100 - events(u.id).count { it.status != "EXCUSE_SUBMITTED" } * POINTS_PER_VIOLATION }
            .sortedWith(compareByDescending<Pair<StandInPortal.User, Int>> { it.second }.thenBy { it.first.name })
        val mine = ranked.indexOfFirst { it.first.id == req.user.id }
        ok(mapOf(
            "year" to month.year, "month" to month.monthValue,
            "award" to mapOf("kind" to "MONTHLY", "titleAr" to "موظف الشهر", "titleEn" to "Employee of the month"),
            "top" to ranked.take(3).mapIndexed { i, (u, score) -> mapOf("rank" to i + 1, "name" to u.name, "score" to score, "isMe" to (u.id == req.user.id)) },
            "me" to mapOf(
                "rank" to mine + 1, "of" to ranked.size, "score" to ranked[mine].second,
                "events" to events(req.user.id).map { v ->
                    mapOf("date" to v.date.toString(), "ruleCode" to v.seed.str("ruleRef"), "ruleRef" to v.seed.str("ruleRef"),
                        "title" to v.seed.str("title"), "titleEn" to v.seed.str("titleEn"), "points" to -POINTS_PER_VIOLATION,
                        "pending" to (v.status == "EXCUSE_SUBMITTED"), "minutes" to v.seed.int("minutes"))
                },
            ),
        ))
    }
}
