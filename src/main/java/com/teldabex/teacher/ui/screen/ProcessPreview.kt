/*
 * Builds a print preview bitmap from an already cropped image by delegating to PrintImageUtils
 * with the given config.
 */
package com.teldabex.teacher.ui.screen

import android.graphics.Bitmap
import com.teldabex.teacher.utils.PrintImageUtils
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.processPreview(
    cropped: Bitmap,
    cfg: PrintImageUtils.Config
) = PrintImageUtils.toPrintPreviewBitmap(cropped, cfg)
