/*
 * Pairs a verdict's display text with the color that shows it.
 */
package com.example.vidoclient.ui.screen

import androidx.compose.ui.graphics.Color

data class PassVerdict(val text: String, val color: Color)
