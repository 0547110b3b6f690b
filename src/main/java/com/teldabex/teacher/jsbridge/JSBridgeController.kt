package com.teldabex.teacher.jsbridge

import android.app.Activity

/**
 * 设置屏幕方向
 * @param isLandscape true 为横屏，false 为竖屏
 */
fun Activity.setScreenOrientation(isLandscape: Boolean) {
    // Fixed orientations, not sensor ones, so turning the device over never flips the screen.
    requestedOrientation = if (isLandscape) {
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    } else {
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
