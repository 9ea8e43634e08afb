/*
 * Renders one entry of a build-issue list as a Compose card, picked by index from the list given
 * at construction. Each render localizes the issue with the current Android context. That
 * localized copy, not the raw item, supplies every field shown and is what onOpenIssue receives on
 * click. The card stacks title, detail, an optional suggestion and an optional file location in a
 * padded column.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarero.mh.runtime.AndroidBuildIssue

// Card for one build issue in the issues list; clickable only when the issue points at a file
class IssueItemContent(private val items: List<AndroidBuildIssue>, private val onOpenIssue: (AndroidBuildIssue) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items' bounds, since the list is read directly.
        val issue = items[index]
        val context = LocalContext.current
        val localizedIssue = issue.localized(context)
        // With a null filePath the card ignores clicks, so onOpenIssue only ever sees issues that
        // have a path.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = localizedIssue.filePath != null, onClick = { onOpenIssue(localizedIssue) }),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(localizedIssue.title, color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.Bold)
                Text(localizedIssue.detail, color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 12.sp)
                // Drawn only when a suggestion exists, dimmed to 80% opacity.
                localizedIssue.suggestion?.let { suggestion ->
                    Text(
                        suggestion,
                        color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f),
                        fontSize = 11.sp
                    )
                }
                if (localizedIssue.filePath != null) {
                    val loc = buildString {
                        append(localizedIssue.filePath)
                        localizedIssue.line?.let { append(":$it") }
                    }
                    Text(loc, fontFamily = FontFamily.Monospace, fontSize = 10.sp)
                }
            }
        }
    }
}
