/*
 * Wraps the given composable content in the default MaterialTheme.
 */
package com.example.vidoclient.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun VIDOClientTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
