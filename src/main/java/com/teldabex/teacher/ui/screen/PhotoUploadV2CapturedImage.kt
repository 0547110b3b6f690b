/*
 * A captured image's URI, with an optional preview aspect that defaults to null.
 */
package com.teldabex.teacher.ui.screen

import android.net.Uri

data class PhotoUploadV2CapturedImage(
    val uri: Uri,
    val previewAspect: Float? = null,
)
