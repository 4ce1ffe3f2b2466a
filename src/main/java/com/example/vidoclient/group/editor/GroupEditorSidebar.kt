/*
 * Draws a sidebar that is 206.dp wide, fills the full height, has a light-blue rounded background
 * and scrolls vertically, with a title above content supplied by the caller. It also provides a
 * full-width button helper for actions placed inside that content.
 */
package com.example.vidoclient.group.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier comes first, and the fixed width, background, scroll and padding are
 * chained after it.
 */
@Composable
fun GroupEditorSidebar(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .width(206.dp)
            .fillMaxHeight()
            .background(Color(0xFFE5F1FF), RoundedCornerShape(12.dp))
            .verticalScroll(rememberScrollState())
            .padding(9.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = Color(0xFF244668), style = MaterialTheme.typography.titleMedium)
        // Content runs in ColumnScope, so its children get the same 7.dp spacing that separates
        // them from the title.
        content()
    }
}

@Composable
fun GroupEditorSideAction(label: String, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
    // Both branches show the same label: primary gets a filled button and every other action gets
    // an outlined one.
    if (primary) {
        Button(modifier = Modifier.fillMaxWidth(), onClick = onClick, enabled = enabled) {
            // A limit of three lines lets long labels wrap inside the narrow sidebar.
            Text(label, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 3)
        }
    } else {
        OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = onClick, enabled = enabled) {
            Text(label, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 3)
        }
    }
}
