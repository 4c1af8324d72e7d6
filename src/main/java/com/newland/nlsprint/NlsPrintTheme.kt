/*
 * Wraps content in the default MaterialTheme, with no custom colors, type or shapes.
 */
package com.newland.nlsprint

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun NlsPrintTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
