/*
 * Draws one log line of a lazy list as small monospace text, coloured by its level, which can be
 * tapped to open the line only when it carries a file path.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.runtime.AndroidLogLevel
import com.drarero.mh.runtime.AndroidLogLine
import com.drarero.mh.ui.theme.pocketOrange

@Composable
internal fun LazyItemScope.AndroidLogLineItem(
    items: List<AndroidLogLine>,
    index: Int,
    onOpenLogLine: (AndroidLogLine) -> Unit,
) {
    val line = items[index]
    // Lines without a file path still show, but their click is disabled.
    val hasFilePath = line.filePath != null
    // Keying remember on both the callback and the line keeps the same click action across
    // recompositions, and builds a new one as soon as either changes.
    val onClick = remember(onOpenLogLine, line) {
        OpenLogLineAction(onOpenLogLine, line)
    }
    val modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = hasFilePath, onClick = onClick)
        .padding(vertical = 2.dp)
    // ERROR and FATAL share the theme's error colour, WARNING uses pocketOrange, and every other
    // level uses the normal onSurface colour.
    val color = when (line.level) {
        AndroidLogLevel.ERROR, AndroidLogLevel.FATAL -> MaterialTheme.colorScheme.error
        AndroidLogLevel.WARNING -> pocketOrange
        else -> MaterialTheme.colorScheme.onSurface
    }
    Text(
        text = line.text,
        modifier = modifier,
        color = color,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
    )
}
