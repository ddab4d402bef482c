/*
 * Shows a monthly performance leaderboard built from one LeaderboardResponse fetched through the
 * app container's hrV2Repository. LeaderboardScreen keeps the response and its loading flags in
 * remembered state, and one local loader updates them from a coroutine. That loader runs on every
 * resume, on pull-to-refresh and from the error retry button. Once data exists, a LazyColumn shows
 * the month title and award banner, a podium when there are top entries, the user's own score card
 * when present, an empty note when both are missing, and the explainer card. Podium avatars
 * resolve relative photo paths against the API origin and load through the container's shared
 * image loader.
 */
package sa.braritra.portal.feature.leaderboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import coil3.ImageLoader
import coil3.compose.SubcomposeAsyncImage
import java.net.URI
import java.time.LocalDate
import kotlinx.coroutines.launch
import sa.braritra.portal.BuildConfig
import sa.braritra.portal.JarPortalApp
import sa.braritra.portal.R
import sa.braritra.portal.core.ui.InitialsAvatar
import sa.braritra.portal.core.ui.Jar
import sa.braritra.portal.core.ui.SecondaryAction
import sa.braritra.portal.core.ui.JarCard
import sa.braritra.portal.core.ui.Meter
import sa.braritra.portal.core.ui.Pill
import sa.braritra.portal.core.ui.Tone
import sa.braritra.portal.core.ui.pick
import sa.braritra.portal.data.model.LeaderboardMeDto
import sa.braritra.portal.data.model.LeaderboardResponse
import sa.braritra.portal.data.model.LeaderboardTopDto
import sa.braritra.portal.data.model.ScoreEventDto

/** Gold ring around the #1 podium avatar. */
private val Gold = Color(0xFFB07A12)

/**
 * Performance leaderboard: award banner, podium, own score card with per-event lines and
 * bonus line, and a how-it-works card. Reloads on every resume and supports pull-to-refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeaderboardScreen() {
    val ctx = LocalContext.current
    // The cast assumes the application object is a JarPortalApp; with any other Application class
    // it throws ClassCastException while the screen composes.
    val container = (ctx.applicationContext as JarPortalApp).container
    val repo = container.hrV2Repository
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet. The branch below uses that null check to choose the
    // spinner, the error or the list.
    val data = remember { mutableStateOf<LeaderboardResponse?>(null) }
    val error = remember { mutableStateOf(false) }
    // Starts true so the first frame shows the spinner before the resume effect has fired the
    // first request.
    val isLoading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }

    // `pull` drives the pull-to-refresh indicator; otherwise the full loader shows only while
    // nothing has been loaded yet.
    fun loadLeaderboard(pull: Boolean) {
        // A resume reload with data already on screen sets neither flag, so the list stays visible
        // and refreshes silently. Only a pull sets refreshing, which drives the indicator.
        if (pull) refreshing.value = true else if (data.value == null) isLoading.value = true
        scope.launch {
            // On success the whole response replaces the old one. On failure the old data is kept,
            // and the error flag is set only when there was nothing to show.
            repo.leaderboard()
                .onSuccess { data.value = it; error.value = false }
                .onFailure { if (data.value == null) error.value = true }
            // Both flags are cleared after either outcome, whichever one was raised, so neither
            // the spinner nor the pull indicator can stay on.
            isLoading.value = false
            refreshing.value = false
        }
    }

    // With a Unit key, the effect body runs each time the lifecycle reaches RESUMED, so coming
    // back to the screen reloads it. The empty onPauseOrDispose is the result the effect block
    // must return.
    LifecycleResumeEffect(Unit) { loadLeaderboard(pull = false); onPauseOrDispose { } }

    // Months are indexed from zero, so month 1 maps to index 0.
    val months = stringArrayResource(R.array.shift_months)

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { loadLeaderboard(pull = true) },
        modifier = Modifier.fillMaxSize().background(Jar.ground),
    ) {
    // The branches are checked in order. No data while loading shows the spinner, no data
    // otherwise means the last load failed, and any data shows the list.
    val d = data.value
    when {
        // First load only — a pull-refresh with data already on screen just spins the indicator.
        d == null && isLoading.value -> CenterBox { CircularProgressIndicator(color = Jar.sage) }
        d == null -> CenterBox { ErrorState(onRetry = { loadLeaderboard(pull = false) }) }
        else -> {
            // An out-of-range month falls back to the current month's name. For example, month 0
            // gives index -1 and month 13 gives index 12; both miss and use the fallback.
            val monthName = months.getOrElse(d.month - 1) { months[LocalDate.now().monthValue - 1] }
            // The 110dp bottom padding matches CenterBox, so the list and the centered states
            // share the same bottom inset.
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                item { MonthTitle(monthName) }
                item { AwardCard(d, monthName) }

                // The podium is left out entirely when there are no top entries. The own card
                // still appears if me is present.
                if (d.top.isNotEmpty()) item { Podium(d.top, container.imageLoader) }
                d.me?.let { me -> item { MeCard(me, months) } }
                // nothing ranked and no own score
                if (d.top.isEmpty() && d.me == null) item { RankingEmpty() }

                item { HowItWorksCard() }
            }
        }
    }
    }
}

@Composable
private fun CenterBox(content: @Composable () -> Unit) {
    // Centers the content in the full area above a 110dp bottom inset, so it sits slightly above
    // the true center.
    Box(Modifier.fillMaxSize().padding(bottom = 110.dp), contentAlignment = Alignment.Center) { content() }
}

/** Monthly award banner, or a pending note while no award is set. */
@Composable
private fun AwardCard(d: LeaderboardResponse, monthName: String) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Jar.sage)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Outlined.EmojiEvents, null, modifier = Modifier.size(26.dp), tint = Jar.sageText)
        Column(Modifier.weight(1f)) {
            // A missing award shows the pending line in place of the title and subtitle pair.
            val w = d.award
            if (w != null) {
                Text(
                    text = stringResource(R.string.lb_award, monthName, pick(w.titleAr, w.titleEn)),
                    color = Jar.sageText, fontWeight = FontWeight.SemiBold,
                )
                Text(stringResource(R.string.lb_award_sub), color = Jar.sageText, fontSize = 12.5.sp)
            } else {
                Text(stringResource(R.string.lb_award_pending), color = Jar.sageText, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/** Podium in row order 2nd, 1st, 3rd; 1st gets the tallest block and a gold ring. */
@Composable
private fun Podium(top: List<LeaderboardTopDto>, loader: ImageLoader) {
    // Slots come from sorting by rank, not from list order. With fewer than three entries the
    // missing places stay null. For example, two entries leave third null and its slot empty.
    val byRank = top.sortedBy { it.rank }
    val first = byRank.getOrNull(0)
    val second = byRank.getOrNull(1)
    val third = byRank.getOrNull(2)
    Row(
        Modifier.fillMaxWidth().height(170.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Passing second, first, third puts 1st in the middle column, flanked by the lower places.
        PodiumSlot(second, 2, loader)
        PodiumSlot(first, 1, loader)
        PodiumSlot(third, 3, loader)
    }
}

@Composable
private fun RowScope.PodiumSlot(entry: LeaderboardTopDto?, place: Int, loader: ImageLoader) {
    Column(
        Modifier.weight(1f),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty slot still returns its weighted Column, so the other places keep their
        // positions in the three-column layout.
        if (entry == null) return@Column
        val isWin = place == 1
        val avatar = if (isWin) 54.dp else 44.dp
        // center (1st): gold ring; others: plain avatar (me gets highlighted name below).
        val ring = if (isWin) Modifier.border(3.dp, Gold, CircleShape).padding(5.dp) else Modifier
        Box(ring, contentAlignment = Alignment.TopStart) {
            Avatar(entry.name, entry.photoUrl, avatar, loader)
        }
        Spacer(Modifier.height(4.dp))
        // Only the first word of the trimmed name is shown. For example, a two-word name shows
        // just its first word, and a blank name shows an empty label.
        val first = entry.name.trim().split(" ").firstOrNull().orEmpty()
        Text(
            text = first,
            color = if (entry.isMe) Jar.olive else Jar.ink,
            fontSize = if (isWin) 13.sp else 12.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (isWin || entry.isMe) FontWeight.SemiBold else FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        val shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
        // Block height follows the slot's place (1st 86dp, 2nd 62dp, 3rd 48dp), while the label
        // below prints the entry's own rank and score.
        val blockH = when (place) { 1 -> 86.dp; 2 -> 62.dp; else -> 48.dp }
        val tint = if (isWin) Jar.olive else Jar.sageSoft
        val textTint = if (isWin) Color.White else Jar.sageText
        Box(
            Modifier.fillMaxWidth().height(blockH).clip(shape).background(tint)
                .padding(top = 6.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Text(stringResource(R.string.lb_podium_score, entry.rank, entry.score),
                color = textTint, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun Avatar(name: String, photoUrl: String?, size: Dp, loader: ImageLoader) {
    // With no usable URL, initials are drawn directly and no image request is made.
    val url = absoluteUrl(photoUrl)
    if (url == null) {
        InitialsAvatar(name, size)
        return
    }
    // Initials are shown while loading and on failure, so the circle is never blank. Crop fills
    // the circle without distortion.
    SubcomposeAsyncImage(
        model = url,
        contentDescription = name,
        imageLoader = loader,
        modifier = Modifier.size(size).clip(CircleShape),
        loading = { InitialsAvatar(name, size) },
        error = { InitialsAvatar(name, size) },
        contentScale = ContentScale.Crop,
    )
}

/** Resolves a relative photo path against the API origin; null when blank. */
private fun absoluteUrl(path: String?): String? = when {
    // Null, empty or whitespace-only paths all yield null, which makes the avatar fall back to
    // initials.
    path.isNullOrBlank() -> null
    // Paths that are already absolute http or https URLs are returned unchanged.
    path.startsWith("http://") || path.startsWith("https://") -> path
    else -> {
        // origin (scheme + authority) of the API base
        val base = runCatching { URI(BuildConfig.API_BASE_URL) }
            .getOrNull()?.let { "${it.scheme}://${it.authority}" }
        // Only the origin of the base URL is kept, and any base path is dropped. For example,
        // "uploads/a.jpg" or "/uploads/a.jpg" both become origin + "/uploads/a.jpg". If the base
        // fails to parse, the result is null.
        base?.let { "$it${if (path.startsWith("/")) path else "/$path"}" }
    }
}

/** Own score card: rank, score with meter, per-event lines and the bonus line. */
@Composable
private fun MeCard(me: LeaderboardMeDto, months: Array<String>) {
    JarCard(background = Jar.olive) {
        // rank label and big score with a smaller "out of 100" suffix; meter on the side
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(Modifier.weight(1f)) {
                // Rank is shown against the total count in me.of.
                Text(stringResource(R.string.lb_my_score_rank, me.rank, me.of),
                    color = Jar.muted, fontSize = 12.sp)
                val outOf = stringResource(R.string.lb_out_of_100)
                Text(
                    buildAnnotatedString {
                        // Score and suffix live in one annotated Text so they share a baseline,
                        // with the suffix in a smaller muted span.
                        append("${me.score}")
                        withStyle(SpanStyle(
                            color = Jar.muted, fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                        )) { append(outOf) }
                    },
                    color = Jar.ink, fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
                    lineHeight = 36.sp,
                )
            }
            Column(Modifier.width(120.dp)) {
                // Scores of 85 and up are good and 70 to 84 are warn; anything lower is danger.
                // For example, 84 is warn.
                val tone = when {
                    me.score >= 85 -> Jar.good
                    me.score >= 70 -> Jar.warnText
                    else -> Jar.danger
                }
                // The meter gets the score as a fraction of 100, so 75 becomes 0.75.
                Meter(me.score / 100f, color = tone)
                Text(stringResource(R.string.lb_started_at_100),
                    color = Jar.muted, fontSize = 11.5.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        // Events list
        val events = me.events.sortedByDescending { it.date }
        // Events were sorted newest first by their date strings, which matches calendar order for
        // yyyy-MM-dd text. The bonus line appears only for a positive week count.
        val hasBonus = me.bonusWeeks > 0
        Column(Modifier.padding(top = 8.dp)) {
            // The no-events message shows only when there are neither events nor a bonus line.
            if (events.isEmpty() && !hasBonus) {
                Text(stringResource(R.string.lb_no_events), color = Jar.muted, fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 6.dp))
            }
            events.forEachIndexed { i, ev ->
                EventRow(ev, months)
                // A divider follows each event except the last, unless a bonus line comes after
                // it. For example, three events with a bonus get three dividers, and without a
                // bonus they get two.
                if (i < events.lastIndex || hasBonus) HorizontalDivider(color = Jar.line)
            }
            if (hasBonus) {
                // One week uses the singular string; any other count uses the plural format with
                // the number.
                val label = if (me.bonusWeeks == 1) stringResource(R.string.lb_clean_week)
                            else stringResource(R.string.lb_clean_weeks, me.bonusWeeks)
                // Server bonusPoints win when positive. Otherwise the points are two per week, so
                // 3 weeks shows +6.
                val pts = if (me.bonusPoints > 0) me.bonusPoints else me.bonusWeeks * 2
                LineRow(label) {
                    Text("+$pts", color = Jar.sageText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun EventRow(ev: ScoreEventDto, months: Array<String>) {
    // Append the amount when the localized title doesn't already contain it.
    val base = pick(ev.title, ev.titleEn)
    // Minutes are checked before days, so a days suffix is added only when minutes are null or
    // already in the title. The check is a substring test, so 5 minutes counts as present in a
    // title containing "15".
    val title = when {
        ev.minutes != null && !base.contains(ev.minutes.toString()) -> stringResource(R.string.lb_event_minutes, base, ev.minutes)
        ev.days != null && !base.contains(ev.days.toString()) -> stringResource(R.string.lb_event_days, base, ev.days)
        else -> base
    }
    // Only ISO yyyy-MM-dd parses. For example, day 7 of month 3 reads "7 " plus months[2]. An
    // unparsable date shows the title alone.
    val d = runCatching { LocalDate.parse(ev.date) }.getOrNull()
    val line = if (d != null) {
        stringResource(R.string.lb_event_line, title, "${d.dayOfMonth} ${months[d.monthValue - 1]}")
    } else title
    LineRow(line) {
        // Pending outranks points. Negative points print a typographic minus with the absolute
        // value, so -3 shows "−3". Zero is muted.
        when {
            ev.pending -> Pill(stringResource(R.string.lb_pending), Tone.Warn)
            ev.points < 0 -> Text("−${-ev.points}", color = Jar.dangerText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            ev.points > 0 -> Text("+${ev.points}", color = Jar.sageText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            else -> Text("0", color = Jar.muted, fontSize = 13.sp)
        }
    }
}

/** Label filling the row, followed by a trailing value or pill. */
@Composable
private fun LineRow(label: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The label takes all spare width via weight, so the trailing value keeps its natural size
        // at the row's end.
        Text(label, color = Jar.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
        trailing()
    }
}

/** "How it works" explainer card. */
@Composable
private fun HowItWorksCard() {
    JarCard {
        Text(stringResource(R.string.lb_how_title), color = Jar.ink, fontWeight = FontWeight.SemiBold)
        // The four explainer lines are shown in this fixed order, each under the title.
        listOf(R.string.lb_how_1, R.string.lb_how_2, R.string.lb_how_3, R.string.lb_how_4).forEach { line ->
            Text(stringResource(line), color = Jar.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** The screen's title with the month it ranks. */
@Composable
private fun MonthTitle(monthName: String) {
    Column(Modifier.padding(top = 16.dp, bottom = 4.dp)) {
        Text(stringResource(R.string.lb_title), color = Jar.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(monthName, color = Jar.muted)
    }
}

@Composable
private fun ErrorState(onRetry: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.lb_error), color = Jar.muted)
        // Retry runs the non-pull loader. Because data is still null, it raises isLoading and the
        // spinner replaces this view.
        SecondaryAction(stringResource(R.string.action_refresh), refresh = true, onClick = onRetry)
    }
}

@Composable
private fun RankingEmpty() {
    // Shown only when the response has no top entries and no own score.
    Text(stringResource(R.string.lb_empty), color = Jar.muted, modifier = Modifier.padding(vertical = 12.dp))
}
