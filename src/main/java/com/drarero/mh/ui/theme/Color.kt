/*
 * Two brand colors that the app theme uses as primary and secondary.
 */
package com.drarero.mh.ui.theme

import androidx.compose.ui.graphics.Color

val pocketOrange = Color(0xFFF57C00)
val pocketGreen = Color(0xFF3FB950)
