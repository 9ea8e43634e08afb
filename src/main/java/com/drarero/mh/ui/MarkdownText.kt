/*
 * Renders a Markdown string as a Compose column in two stages. First, parseMarkdown reads the raw
 * text line by line and builds a flat list of MarkdownBlock values. Then MarkdownText draws each
 * block with a matching private composable. Headers, paragraphs, list items and quotes pass their
 * text through formatInlineMarkdown, which builds an AnnotatedString with styles for code spans,
 * bold, italic, strikethrough and links. Code blocks get a header row with a copy button, plus a
 * second button that passes the trimmed code to onRunInTerminal when the caller supplies it and
 * the language is shell-like. Parsing is remembered per markdown string, and inline styling per
 * text and theme colours, so recompositions with unchanged input reuse both.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarero.mh.R
import com.drarero.mh.ui.theme.pocketOrange

import kotlinx.coroutines.launch

/**
 * Draws the blocks in source order, 8dp apart. The color argument reaches only paragraphs, bullet
 * items and numbered items; headers, quotes and code blocks take theme or fixed colours.
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    /** Shell 类 code 块额外按钮的 callback，参数为 trim 后的代码
     *  默认 null = 不显示该按钮，只保留 clipboard copy + Check icon feedback */
    onRunInTerminal: ((String) -> Unit)? = null
) {
    // Keyed on markdown, so the line parser reruns only when the string itself changes. An empty
    // string yields an empty list and an empty Column.
    val blocks = remember(markdown) { parseMarkdown(markdown) }

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each MarkdownBlock subtype has its own branch here, so a new subtype needs a branch
        // added to be drawn.
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Header -> {
                    HeaderBlock(block)
                }
                is MarkdownBlock.CodeBlock -> {
                    CodeSnippetBlock(block, onRunInTerminal)
                }
                is MarkdownBlock.BulletItem -> {
                    BulletBlock(block, color)
                }
                is MarkdownBlock.NumberedItem -> {
                    NumberedBlock(block, color)
                }
                is MarkdownBlock.BlockQuote -> {
                    QuoteBlock(block)
                }
                is MarkdownBlock.HorizontalRule -> {
                    // HorizontalRule is a singleton with no data, so every rule is drawn
                    // identically.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                }
                is MarkdownBlock.Paragraph -> {
                    Text(
                        text = block.text.formatInlineMarkdown(),
                        style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp),
                        color = color
                    )
                }
            }
        }
    }
}

@Composable
private fun HeaderBlock(header: MarkdownBlock.Header) {
    // Only levels 1 and 2 have their own sizes; every deeper level, such as "####" giving level 4,
    // shares the else style. The parser never produces level 0.
    val baseStyle = when (header.level) {
        1 -> MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold)
        2 -> MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold)
        else -> MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    // The extra 4dp of top padding adds to the Column's 8dp spacing, so a header sits further from
    // the block above it.
    Text(
        text = header.text.formatInlineMarkdown(),
        style = baseStyle,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(top = 4.dp)
    )
}


@Composable
private fun BulletBlock(item: MarkdownBlock.BulletItem, color: Color) {
    // Indent grows 14dp per depth step. For example, "    - a" has four leading spaces, which
    // gives depth 2 and a 28dp indent.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = (item.depth * 14).dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // 橙点子 bullet
        Box(
            modifier = Modifier
                .padding(top = 8.dp, end = 8.dp)
                .size(5.dp)
                .background(pocketOrange, RoundedCornerShape(50))
        )
        // weight(1f) lets the text take the remaining width and wrap beside the dot instead of
        // pushing it out of the row.
        Text(
            text = item.text.formatInlineMarkdown(),
            style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp),
            color = color,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun NumberedBlock(item: MarkdownBlock.NumberedItem, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Shows the tag exactly as parsed, including its "." or ")". Items are not renumbered, so
        // "7)" stays "7)" even if it is the first item.
        Text(
            text = item.number,
            style = MaterialTheme.typography.bodyMedium.copy(color = pocketOrange, fontWeight = FontWeight.Bold),
            modifier = Modifier.padding(end = 6.dp, start = 0.dp)
        )
        Text(
            text = item.text.formatInlineMarkdown(),
            style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp),
            color = color,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun QuoteBlock(quote: MarkdownBlock.BlockQuote) {
    // clip comes before background so the fill is rounded, and padding comes after both so it
    // insets the content inside the tinted area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(24.dp)
                .background(pocketOrange, RoundedCornerShape(2.dp))
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Quote text is italic and uses onSurfaceVariant, ignoring the color passed to
        // MarkdownText.
        Text(
            text = quote.text.formatInlineMarkdown(),
            style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant)
        )
    }
}

@Composable
private fun CodeSnippetBlock(block: MarkdownBlock.CodeBlock, onRunInTerminal: ((String) -> Unit)? = null) {
    val clipboard = LocalClipboardManager.current
    // copied drives the icon and tint swap. It is remembered per code block, so each block shows
    // its own feedback.
    var copied by remember { mutableStateOf(false) }
    // The scope is tied to this block's composition, so a pending reset is cancelled when the
    // block leaves the screen.
    val scope = rememberCoroutineScope()
    val codeShape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, Color(0xFF2A2E39), codeShape),
        shape = codeShape,
        color = Color(0xFF14171E)
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF1C202B)).padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank language falls back to a localized label string.
                Text(
                    text = block.language.ifBlank { stringResource(R.string.ws_md_code_label) },
                    color = Color(0xFF9AA0A6),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace
                )
                // 两个按钮:
                // 1) onRunInTerminal(text) caller callback，只在 onRunInTerminal != null 且 shell 类 lang（含空 lang）时显示
                // 2) clipboard copy + Check icon feedback
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // lowercase() makes the match case-insensitive, so "Bash" qualifies. The empty
                    // string is in the set, so a fence with no language also counts as shell.
                    val isShellLang = block.language.lowercase() in setOf(
                        "", "bash", "sh", "shell", "zsh", "console", "terminal",
                    )
                    // The run callback receives code.trim(), while the copy button copies
                    // block.code untrimmed.
                    if (onRunInTerminal != null && isShellLang) {
                        IconButton(
                            onClick = { onRunInTerminal(block.code.trim()) },
                            modifier = Modifier.size(28.dp),
                        ) {
                            MarkdownTextIcons.runInTerminalIcon()
                        }
                    }
                    // clipboard copy
                    IconButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(block.code))
                            copied = true
                            scope.launch {
                                // visual feedback Check auto-fade
                                kotlinx.coroutines.delay(1500)
                                // Each tap launches its own reset. With taps at 0s and 1s, the
                                // first coroutine clears copied at 1.5s, so the check shows for
                                // 1.5s after the first tap, not after the last.
                                copied = false
                            }
                        },
                        modifier = Modifier.size(28.dp)
                    ) {
                        // The icon and tint both read copied, so they switch back together when
                        // the reset runs.
                        Icon(
                            imageVector = if (copied) Icons.Default.Check else Icons.Default.ContentCopy,
                            contentDescription = stringResource(R.string.ws_md_copy_code),
                            modifier = Modifier.size(16.dp),
                            tint = if (copied) pocketOrange else Color(0xFF9AA0A6)
                        )
                    }
                }
            }
            // horizontalScroll sits before padding, so long code lines scroll sideways instead of
            // wrapping, and the 12dp padding scrolls with the content.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Code is shown verbatim, with no inline Markdown styling applied.
                Text(
                    text = block.code,
                    color = Color(0xFFE2E8F0),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 19.sp
                )
            }
        }
    }
}

// Inline formatting for **bold**, *italic*, etc
@Composable
private fun String.formatInlineMarkdown(): AnnotatedString {
    // The theme colours are read here, in composable scope, because the remember calculation
    // lambda is not composable and cannot read MaterialTheme.
    val surfaceVar = MaterialTheme.colorScheme.surfaceVariant
    val annoColor = pocketOrange
    val linkColor = MaterialTheme.colorScheme.primary
    
    // Keyed on the text and two theme colours, so a theme change rebuilds the styled string.
    return remember(this, surfaceVar, linkColor) {
        buildAnnotatedString {
            // Scans left to right. At each index the first marker branch that matches and finds a
            // closing marker emits a styled span and jumps past the close. Otherwise the character
            // is appended as plain text and i advances by one.
            var i = 0
            val len = this@formatInlineMarkdown.length
            while (i < len) {
                val char = this@formatInlineMarkdown[i]
                
                // The span runs to the next backtick and is padded with one space on each side:
                // "run `ls` now" yields a styled " ls ". A backtick with no partner falls through
                // and is kept literally.
                if (char == '`') {
                    val endIndex = this@formatInlineMarkdown.indexOf('`', i + 1)
                    if (endIndex != -1) {
                        withStyle(style = SpanStyle(fontFamily = FontFamily.Monospace, background = surfaceVar, color = annoColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) {
                            append(" ${this@formatInlineMarkdown.substring(i + 1, endIndex)} ")
                        }
                        i = endIndex + 1
                        continue
                    }
                } else if (this@formatInlineMarkdown.startsWith("***", i)) {
                    val endIndex = this@formatInlineMarkdown.indexOf("***", i + 3)
                    if (endIndex != -1) {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)) {
                            append(this@formatInlineMarkdown.substring(i + 3, endIndex))
                        }
                        i = endIndex + 3
                        continue
                    }
                } else if (this@formatInlineMarkdown.startsWith("**", i)) {
                    // The inner text is appended without rescanning, so nested markers show
                    // literally: "**a *b* c**" gives bold "a *b* c".
                    val endIndex = this@formatInlineMarkdown.indexOf("**", i + 2)
                    if (endIndex != -1) {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(this@formatInlineMarkdown.substring(i + 2, endIndex))
                        }
                        i = endIndex + 2
                        continue
                    }
                } else if (this@formatInlineMarkdown.startsWith("__", i)) {
                    val endIndex = this@formatInlineMarkdown.indexOf("__", i + 2)
                    if (endIndex != -1) {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(this@formatInlineMarkdown.substring(i + 2, endIndex))
                        }
                        i = endIndex + 2
                        continue
                    }
                } else if (char == '*') {
                    val endIndex = this@formatInlineMarkdown.indexOf('*', i + 1)
                    if (endIndex != -1 && endIndex > i + 1) {
                        withStyle(style = SpanStyle(fontStyle = FontStyle.Italic)) {
                            append(this@formatInlineMarkdown.substring(i + 1, endIndex))
                        }
                        i = endIndex + 1
                        continue
                    }
                } else if (this@formatInlineMarkdown.startsWith("~~", i)) {
                    val endIndex = this@formatInlineMarkdown.indexOf("~~", i + 2)
                    if (endIndex != -1) {
                        withStyle(style = SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                            append(this@formatInlineMarkdown.substring(i + 2, endIndex))
                        }
                        i = endIndex + 2
                        continue
                    }
                } else if (char == '[') {
                    val closeBracket = this@formatInlineMarkdown.indexOf(']', i + 1)
                    val openParen = if (closeBracket != -1) this@formatInlineMarkdown.indexOf('(', closeBracket) else -1
                    // The search for "(" starts at closeBracket, and the equality check with
                    // closeBracket + 1 enforces that it comes immediately after "]".
                    val closeParen = if (openParen == closeBracket + 1) this@formatInlineMarkdown.indexOf(')', openParen) else -1
                    if (closeBracket != -1 && openParen == closeBracket + 1 && closeParen != -1) {
                        val text = this@formatInlineMarkdown.substring(i + 1, closeBracket)
                        withStyle(style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline, fontWeight = FontWeight.Medium)) {
                            append(text)
                        }
                        i = closeParen + 1
                        continue
                    }
                }
                
                // Any character not consumed by a matched span, including an opening marker whose
                // close is missing, is copied unchanged.
                append(char)
                i++
            }
        }
    }
}

/**
 * The block list is flat: list items and quote lines are separate blocks, with no grouping or
 * nesting beyond BulletItem.depth.
 */
sealed class MarkdownBlock {
    /**
     * level is the count of leading "#" characters, at least 1 and with no upper limit.
     */
    data class Header(val level: Int, val text: String) : MarkdownBlock()
    data class Paragraph(val text: String) : MarkdownBlock()
    /**
     * depth is the number of leading whitespace characters on the raw line divided by 2, rounded
     * down.
     */
    data class BulletItem(val depth: Int, val text: String) : MarkdownBlock()
    /**
     * number keeps its punctuation, for example "12." or "3)".
     */
    data class NumberedItem(val number: String, val text: String) : MarkdownBlock()
    data class BlockQuote(val text: String) : MarkdownBlock()
    /**
     * language is the trimmed text after the opening fence and may be empty. code is the inner
     * lines joined with "\n".
     */
    data class CodeBlock(val language: String, val code: String) : MarkdownBlock()
    object HorizontalRule : MarkdownBlock()
}

/**
 * Processes each line with a fixed order of checks. Consecutive plain lines collect in accumulator
 * and become one Paragraph when a blank line or any other block starts. A fence switches into code
 * mode until the next fence.
 */
internal fun parseMarkdown(raw: String): List<MarkdownBlock> {
    val lines = raw.lines()
    val parsed = mutableListOf<MarkdownBlock>()
    val accumulator = mutableListOf<String>()
    
    var isInCodeBlock = false
    var codeLanguage = ""
    val codeBuffer = mutableListOf<String>()

    // Lines are joined with "\n", so soft line breaks inside a paragraph remain line breaks in the
    // Text. An accumulation that is only whitespace is discarded. Every block start calls this
    // first, so paragraph text keeps its position ahead of the new block.
    fun flushParagraph() {
        if (accumulator.isNotEmpty()) {
            val text = accumulator.joinToString("\n").trim()
            if (text.isNotEmpty()) {
                parsed.add(MarkdownBlock.Paragraph(text))
            }
            accumulator.clear()
        }
    }

    // Fence handling runs first so that lines inside code are never read as Markdown; "# comment"
    // inside a bash block stays code.
    for (line in lines) {
        val trimmedLine = line.trim()
        
        // 1. Code fences
        if (trimmedLine.startsWith("```")) {
            // Any line starting with "```" closes an open block, even if text follows the
            // backticks.
            if (isInCodeBlock) {
                parsed.add(MarkdownBlock.CodeBlock(codeLanguage, codeBuffer.joinToString("\n")))
                isInCodeBlock = false
                codeLanguage = ""
                codeBuffer.clear()
            } else {
                flushParagraph()
                isInCodeBlock = true
                // For example, "```kotlin" sets the language to "kotlin", and a bare "```" sets it
                // to "".
                codeLanguage = trimmedLine.removePrefix("```").trim()
            }
            continue
        }
        
        if (isInCodeBlock) {
            codeBuffer.add(line) // code lines are kept untrimmed
            continue
        }
        
        // 2. Empty Line
        if (trimmedLine.isEmpty()) {
            // A blank line only ends the current paragraph; it produces no block of its own.
            flushParagraph()
            continue
        }
        
        // 3. Horizontal rules
        if (trimmedLine == "***" || trimmedLine == "---" || trimmedLine == "___") {
            // Only these three exact strings count. Longer runs such as "-----" match none of the
            // later checks and become paragraph text.
            flushParagraph()
            parsed.add(MarkdownBlock.HorizontalRule)
            continue
        }
        
        // 4. Headers (#, ##, ###, etc)
        if (trimmedLine.startsWith("#")) {
            flushParagraph()
            // Counts leading "#" with no space required, so "#Title" becomes a level-1 header
            // "Title" and "####x" a level-4 header.
            var level = 0
            for (c in trimmedLine) {
                if (c == '#') level++ else break
            }
            val text = trimmedLine.drop(level).trim()
            parsed.add(MarkdownBlock.Header(level, text))
            continue
        }
        
        // 5. Block Quotes (>)
        if (trimmedLine.startsWith(">")) {
            flushParagraph()
            // Only one ">" is removed, so ">> x" gives the text "> x". Each quote line becomes its
            // own block.
            val text = trimmedLine.removePrefix(">").trim()
            parsed.add(MarkdownBlock.BlockQuote(text))
            continue
        }
        
        // 6. Bullets
        if (trimmedLine.startsWith("- ") || trimmedLine.startsWith("* ") || trimmedLine.startsWith("+ ")) {
            flushParagraph()
            var indentCount = 0
            // Indent is measured on the untrimmed line, and a tab counts as one character, the
            // same as a space.
            for (c in line) {
                if (c.isWhitespace()) indentCount++ else break
            }
            val depth = indentCount / 2
            // substring(2) drops the marker and its following space; the trim removes any extra
            // spaces.
            val text = trimmedLine.substring(2).trim()
            parsed.add(MarkdownBlock.BulletItem(depth, text))
            continue
        }
        
        // 7. Numbered List
        val numberedRegex = "^([0-9]+[.)])\\s+(.*)".toRegex()
        // Requires digits, then "." or ")", then at least one whitespace character. A line that is
        // just "1." has no trailing whitespace after trimming, so it becomes paragraph text.
        val matchResult = numberedRegex.find(trimmedLine)
        if (matchResult != null) {
            flushParagraph()
            val numberTag = matchResult.groupValues[1]
            val text = matchResult.groupValues[2]
            parsed.add(MarkdownBlock.NumberedItem(numberTag, text))
            continue
        }
        
        // 8. Else, paragraph
        accumulator.add(line)
    }
    
    // Unclosed code fence
    if (isInCodeBlock) {
        // An unclosed fence keeps every line after the opening fence as code up to the end of the
        // input.
        parsed.add(MarkdownBlock.CodeBlock(codeLanguage, codeBuffer.joinToString("\n")))
    }
    // Needed for a final paragraph that has no blank line after it; without this call that text
    // would be lost.
    flushParagraph()
    
    // An empty input yields an empty list, because "".lines() returns one blank line, which only
    // triggers a flush.
    return parsed
}
