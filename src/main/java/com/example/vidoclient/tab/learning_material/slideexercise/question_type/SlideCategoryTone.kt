/*
 * Groups the three Compose colors for a slide category: background, border and title.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.question_type

import androidx.compose.ui.graphics.Color

data class SlideCategoryTone(
    val background: Color,
    val border: Color,
    val title: Color,
)
