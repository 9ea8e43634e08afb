package com.drarero.mh

import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, failing after timeoutMillis. */
fun awaitCondition(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

/** Waits (running the main looper) until a node with the text exists, scrolling a list to it when needed. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.show(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) = waitUntil(timeoutMillis = timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() ||
        runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(text: String) = show(text).also { onNode(hasText(text) and hasClickAction()).performClick() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(label: String, text: String) = show(label).also { onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text) }
