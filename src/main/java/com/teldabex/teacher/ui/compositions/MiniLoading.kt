/*
 * Draws a full-size dimming layer with a centred white spinner and, when given, a caption below
 * it. It holds no state and takes no callbacks.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Full-size spinner over the content below it, with an optional line of text.
 */
@Composable
fun MiniLoading(text: String? = null, backgroundColor: Color = Color.Black.copy(alpha = 0.3f)) {
    // The default background is black at 30 % alpha, which dims what lies underneath without
    // hiding it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = Color.White)
        // A null text leaves the caption out, while an empty string still adds an empty Text with
        // 12 dp top padding.
        if (text != null) {
            Text(text, color = Color.White, modifier = Modifier.padding(top = 12.dp))
        }
    }
}
