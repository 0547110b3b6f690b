/*
 * Builds a full-screen error state: a white page that centers an image, a message from the caller
 * and a refresh button whose click goes straight to the caller's onRefresh. The button label and a
 * sample call are kept as top-level composable values.
 */
package com.teldabex.teacher.ui.compositions

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.teldabex.teacher.R

// 刷新按钮的内容
internal val refreshButtonContent: @Composable
/**
 * The RowScope receiver lets this lambda be passed directly as OutlinedButton's content, and the
 * label is drawn in the theme's primary color.
 */
RowScope.() -> Unit = {
    Text("刷新", color = MaterialTheme.colorScheme.primary)
}

/**
 * Renders ErrorView with a fixed message and a no-op refresh callback.
 */
internal val errorViewPreviewContent: @Composable
() -> Unit = { ErrorView("暂无网络") {} }

/**
 * Full-screen error page: the no-network image, the message and a refresh button.
 */
@Composable
fun ErrorView(message: String, onRefresh: () -> Unit) {
    // Filling the screen and centering on both axes keeps the image, message and button grouped in
    // the middle whatever the message length.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The null contentDescription marks the image as decorative for accessibility, and it is
        // fixed at 120dp.
        Image(
            painter = painterResource(id = R.drawable.unconnect),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Text(message, color = Color.Gray, modifier = Modifier.padding(16.dp))
        // The view holds no state, so hiding it after a retry is up to the caller.
        OutlinedButton(onClick = onRefresh, content = refreshButtonContent)
    }
}
