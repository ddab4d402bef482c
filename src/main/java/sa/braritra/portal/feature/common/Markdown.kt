/*
 * Renders a small markdown subset as Compose UI. Input is split into lines, parseMarkdownBlocks
 * turns each line into one MdBlock, and MarkdownText stacks those blocks in a column where
 * RenderBlock draws each as one or more Text composables. renderInline then styles bold, italic,
 * code and strike spans inside a block's text. Parsing is cached against the input string, so
 * recomposition reuses the block list until the text changes.
 */
package sa.braritra.portal.feature.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tiny markdown renderer for a small subset:
 *
 *   - lines starting with one to six `#` → heading row
 *   - lines starting with `- `, `* `, `•` → bullet list (indent OK)
 *   - lines starting with `1. ` or `1) ` → numbered list (indent OK)
 *   - `**bold**`, `*italic*`, `` `code` `` and `~~strike~~` inline spans
 *   - everything else flows as a paragraph
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on text, so the regex parsing runs again only when a different string arrives.
    val blocks = remember(text) { parseMarkdownBlocks(text) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        blocks.forEach { block -> RenderBlock(block) }
    }
}

/**
 * The when below is exhaustive over the sealed MdBlock, so a new block kind will not compile until
 * it gets a branch here.
 */
@Composable
private fun RenderBlock(block: MdBlock) {
    when (block) {
        is MdBlock.Heading -> {
            // Levels beyond 4 share the smallest heading size.
            val level = block.level.coerceIn(1, 4)
            val base = MaterialTheme.typography.titleMedium
            // Size drops 2sp per level after coercion: level 1 is 20sp, 2 is 18sp, 3 is 16sp, and
            // 4 through 6 are all 14sp.
            Text(
                text = block.text.renderInline(),
                style = base.copy(
                    fontSize = (20 - (level - 1) * 2).sp,
                    fontWeight = FontWeight.Bold,
                ),
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        is MdBlock.Bullet -> Row(
            modifier = Modifier.padding(start = (block.indent * 12).dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The row's start padding is indent times 12dp, so indent 2 shifts the bullet by 24dp.
            Text(
                text = "•",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(end = 6.dp, top = 2.dp),
            )
            Text(
                text = block.text.renderInline(),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
        }
        is MdBlock.Numbered -> Row(
            modifier = Modifier.padding(start = (block.indent * 12).dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The shown number is the one written in the source, not a running count, so three
            // lines all starting "1." each render as 1. The fixed 24dp cell keeps item texts
            // aligned while numbers stay short.
            Text(
                text = "${block.number}.",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.width(24.dp),
            )
            Text(
                text = block.text.renderInline(),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
        }
        is MdBlock.Paragraph -> Text(
            text = block.text.renderInline(),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The column's 6dp spacing applies on both sides, so one blank line adds 16dp of gap in
        // total.
        MdBlock.BlankLine -> Spacer(Modifier.size(4.dp))
    }
}

/**
 * Checks run in a fixed order (blank, heading, bullet, numbered, then paragraph), and the first
 * match decides the block. Only trailing whitespace is trimmed, so a paragraph keeps its leading
 * spaces. A heading needs whitespace after its hashes, so "#Title" and "####### x" both become
 * paragraphs.
 */
private fun parseMarkdownBlocks(input: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    // Only CRLF is normalised; empty input still yields one empty line and thus a single
    // BlankLine.
    input.replace("\r\n", "\n").split("\n").forEach { raw ->
        val line = raw.trimEnd()
        if (line.isBlank()) {
            // Runs of blank lines collapse into one BlankLine, and a leading blank line still
            // produces one because the list starts empty.
            if (out.lastOrNull() !is MdBlock.BlankLine) out += MdBlock.BlankLine
            return@forEach
        }
        val h = Regex("^(#{1,6})\\s+(.*)$").find(line)
        if (h != null) {
            out += MdBlock.Heading(h.groupValues[1].length, h.groupValues[2])
            return@forEach
        }
        // A bullet marker must be followed by whitespace, so "**bold** text" stays a paragraph.
        // Indent is two leading characters per level, capped at 4: five spaces give level 2, and a
        // single tab gives 0.
        val bullet = Regex("^(\\s*)[-*•]\\s+(.*)$").find(line)
        if (bullet != null) {
            val indent = (bullet.groupValues[1].length / 2).coerceAtMost(4)
            out += MdBlock.Bullet(indent, bullet.groupValues[2])
            return@forEach
        }
        // Accepts both `1.` and `1)` as the number separator.
        val numbered = Regex("^(\\s*)(\\d+)[.)]\\s+(.*)$").find(line)
        if (numbered != null) {
            val indent = (numbered.groupValues[1].length / 2).coerceAtMost(4)
            // A digit run too long for Int falls back to 1.
            out += MdBlock.Numbered(indent, numbered.groupValues[2].toIntOrNull() ?: 1, numbered.groupValues[3])
            return@forEach
        }
        out += MdBlock.Paragraph(line)
    }
    return out
}

/** Render `**bold**`, `*italic*`, `` `code` ``, `~~strike~~` into an
 *  [AnnotatedString]. Unmatched markers are rendered verbatim. */
private fun String.renderInline(): AnnotatedString = buildAnnotatedString {
    // Each pass either consumes a whole styled span or appends one character literally. Span
    // content is appended as-is and never scanned again, so markers nested inside a span show
    // verbatim.
    var i = 0
    while (i < this@renderInline.length) {
        when {
            // Bold
            this@renderInline.startsWith("**", i) -> {
                val end = this@renderInline.indexOf("**", i + 2)
                // The span must be non-empty: "****" is emitted as four literal asterisks.
                if (end > i + 2) {
                    pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    append(this@renderInline.substring(i + 2, end))
                    pop()
                    i = end + 2
                } else {
                    append(this@renderInline[i]); i++
                }
            }
            // Italic (single asterisk)
            this@renderInline[i] == '*' -> {
                val end = this@renderInline.indexOf('*', i + 1)
                // This is reached only when no bold pair matched at i. "*a* b" gives italic "a",
                // while an unclosed "*a" stays literal.
                if (end > i + 1 && this@renderInline[end - 1] != '*') {
                    pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    append(this@renderInline.substring(i + 1, end))
                    pop()
                    i = end + 1
                } else {
                    append(this@renderInline[i]); i++
                }
            }
            // Inline code backtick
            this@renderInline[i] == '`' -> {
                // Code content is shown exactly, so "`**x**`" keeps its asterisks in monospace.
                val end = this@renderInline.indexOf('`', i + 1)
                if (end > i + 1) {
                    pushStyle(SpanStyle(fontFamily = FontFamily.Monospace))
                    append(this@renderInline.substring(i + 1, end))
                    pop()
                    i = end + 1
                } else {
                    append(this@renderInline[i]); i++
                }
            }
            // Strikethrough
            this@renderInline.startsWith("~~", i) -> {
                // As with bold, "~~~~" or an unclosed "~~" falls through one tilde at a time.
                val end = this@renderInline.indexOf("~~", i + 2)
                if (end > i + 2) {
                    pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                    append(this@renderInline.substring(i + 2, end))
                    pop()
                    i = end + 2
                } else {
                    append(this@renderInline[i]); i++
                }
            }
            else -> {
                append(this@renderInline[i]); i++
            }
        }
    }
}

/** One line of [MarkdownText] as parsed: its kind, nesting and text. */
private sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Bullet(val indent: Int, val text: String) : MdBlock
    /**
     * level keeps the raw hash count (1 to 6) and is coerced only when drawn; indent is already
     * limited to 0 to 4 by the parser.
     */
    data class Numbered(val indent: Int, val number: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data object BlankLine : MdBlock
}
