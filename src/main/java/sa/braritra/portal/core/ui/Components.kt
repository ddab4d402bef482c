/*
 * Stateless Compose pieces shared by the screens, all coloured from the Jar palette: containers,
 * labels, choice and progress controls, an avatar and two button styles. pick chooses between an
 * Arabic and an English text using a flag from the resources. None of these pieces holds state,
 * and taps reach the caller only through the lambdas passed in.
 */
package sa.braritra.portal.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sa.braritra.portal.R

/** [ar] when the app shows Arabic, else [en]; each falls back to the other when missing. */
@Composable
fun pick(ar: String?, en: String?): String {
    // The flag is read from a string resource, so it follows the resource configuration in use.
    // toBoolean gives true only for "true" in any case; any other value counts as English.
    val isAr = stringResource(R.string.locale_is_ar).toBoolean()
    // The fallbacks differ. In Arabic, a blank but non-null ar is still returned, while in English
    // a blank en falls back to ar; for example, ar = "x" and en = "" give "x". If both are null
    // the result is an empty string.
    return (if (isAr) ar ?: en else en?.takeIf { it.isNotBlank() } ?: ar).orEmpty()
}

/**
 * A rounded card with 16 dp of inner padding that is clickable only when onClick is given. Clip
 * comes before background so the corners are rounded. Clickable comes before padding so the whole
 * card, padding included, takes the tap.
 */
@Composable
fun JarCard(
    modifier: Modifier = Modifier,
    background: Color = Jar.card,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        content = content,
    )
}

/** A screen's title row, with a back arrow when [onBack] is given. */
@Composable
fun JarHeader(title: String, onBack: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().background(Jar.card).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack there is no arrow, and the title starts at the row's own padding.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips to point right in right-to-left layouts such as
                // Arabic.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back), tint = Jar.ink)
            }
        }
        Text(title, color = Jar.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp))
    }
}

/**
 * A small coloured label; RoundedCornerShape(50) means 50 percent corners, which makes a full
 * capsule.
 */
@Composable
fun Pill(text: String, tone: Tone) {
    val (bg, fg) = when (tone) {
        Tone.Good -> Jar.sageSoft to Jar.sageText
        Tone.Warn -> Jar.warnBg to Jar.warnText
        // Jar has no soft red, so the pale background for Danger is given here.
        Tone.Danger -> Color(0xFFFBE3E0) to Jar.dangerText
        Tone.Neutral -> Jar.field to Jar.muted
    }
    Text(
        text,
        color = fg,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/** One choice of a row of choices; the chosen one is filled. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Padding comes after clickable, so the padded area is tappable as well.
    Text(
        text,
        color = if (selected) Color.White else Jar.ink, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (selected) Jar.olive else Jar.field)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** A bar filled to [fraction] (0..1). */
@Composable
fun Meter(fraction: Float, color: Color) {
    // The track always fills the width, and the inner box fills the given fraction of it.
    Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(Jar.field)) {
        // The fraction is clamped, so 1.4 draws a full bar and -0.2 an empty one.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(8.dp).clip(RoundedCornerShape(4.dp)).background(color))
    }
}

/** A circle with the first letters of [name]'s first two words. */
@Composable
fun InitialsAvatar(name: String, size: Dp) {
    // The name is trimmed and split on runs of whitespace, so "  ab  cd ef" gives "AC". An empty
    // name splits into one empty word and gives no initials.
    val initials = name.trim().split(Regex("\\s+")).take(2).mapNotNull { it.firstOrNull()?.uppercase() }.joinToString("")
    Box(Modifier.size(size).clip(CircleShape).background(Jar.sage), contentAlignment = Alignment.Center) {
        // The letters are 38 percent of the circle's size, so a 40 dp avatar gets text of about 15
        // sp.
        Text(initials, color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.38f).sp)
    }
}

/**
 * A filled olive button; fillWidth stretches it to the width of its parent.
 */
@Composable
fun PrimaryAction(text: String, enabled: Boolean = true, fillWidth: Boolean = false, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = if (fillWidth) Modifier.fillMaxWidth() else Modifier,
        colors = ButtonDefaults.buttonColors(containerColor = Jar.olive, contentColor = Color.White),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun SecondaryAction(
    text: String,
    enabled: Boolean = true,
    fillWidth: Boolean = false,
    compact: Boolean = false,
    refresh: Boolean = false,
    onClick: () -> Unit,
) {
    // Compact mode shrinks the padding and drops the text from 14 to 12 sp. The refresh icon is
    // decorative, so it has no content description.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = if (fillWidth) Modifier.fillMaxWidth() else Modifier,
        contentPadding = if (compact) PaddingValues(horizontal = 10.dp, vertical = 2.dp) else ButtonDefaults.ContentPadding,
    ) {
        if (refresh) Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(16.dp).padding(end = 4.dp))
        // The colour is set by hand for both states, because an explicit text colour overrides the
        // button's own disabled content colour.
        Text(text, color = if (enabled) Jar.olive else Jar.muted, fontSize = if (compact) 12.sp else 14.sp)
    }
}
