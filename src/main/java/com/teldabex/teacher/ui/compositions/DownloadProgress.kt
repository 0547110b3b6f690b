/*
 * Renders the upgrade download card from one read of DownloadViewModel's loadInfo, taking the
 * message, progress and visibility from the same snapshot.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.teldabex.teacher.viewmodel.DownloadViewModel

/**
 * The upgrade card: the download message, a progress bar and the percentage, while visible.
 */
@Composable
fun DownloadProgress(downloadViewModel: DownloadViewModel) {
    val info = downloadViewModel.loadInfo.value
    // Hidden info draws nothing, so callers can place the card without checking visibility
    // themselves.
    if (!info.visible) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(20.dp)
    ) {
        Text(info.message, color = Color.Black)
        LinearProgressIndicator(
            progress = { info.progress },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
        )
        // Progress is a 0..1 fraction. toInt truncates, so 0.999 shows 99% and only a full 1.0
        // shows 100%.
        Text("${(info.progress * 100).toInt()}%", color = Color.Gray)
    }
}
