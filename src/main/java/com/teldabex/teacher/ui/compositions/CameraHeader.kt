package com.teldabex.teacher.ui.compositions

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Camera页面头部状态栏
 * @param onBack 点击返回按钮的回调
 * @param height 头部状态栏高度
 * @param visible 状态栏是否可见
 * @param title 状态栏标题
 */
@Composable
fun CameraHeader(
    onBack: () -> Unit,
    height: Dp = 50.dp,
    visible: Boolean = true,
    title: String? = "拍题上传"
) {
    // Thin wrapper: all four arguments pass straight through to PhotoUploadTopBar.
    PhotoUploadTopBar(onBack = onBack, height = height, showTitle = visible, title = title.orEmpty())
}

@Preview
@Composable
fun CameraHeaderPreview() {
    // Only a no-op onBack is given, so the defaults render.
    CameraHeader(
        {}
    )
}
