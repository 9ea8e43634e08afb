/*
 * Suspends while animating the scroll position to the maximum read at call time, which is the end
 * of the content.
 */
package com.drarero.mh.ui

import androidx.compose.foundation.ScrollState

internal suspend fun setupLogScrollToEnd(scrollState: ScrollState) =
    scrollState.animateScrollTo(scrollState.maxValue)
