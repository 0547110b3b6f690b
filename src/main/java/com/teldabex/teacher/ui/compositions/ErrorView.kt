package com.teldabex.teacher.ui.compositions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 刷新按钮的内容
internal val refreshButtonContent: @Composable
/**
 * The RowScope receiver fits a button content slot; the text uses the primary colour.
 */
RowScope.() -> Unit = {
    Text("刷新", color = MaterialTheme.colorScheme.primary)
}

/**
 * Preview sample with a no-op trailing lambda.
 */
internal val errorViewPreviewContent: @Composable
() -> Unit = { ErrorView("暂无网络") {} }
