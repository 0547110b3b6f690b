/*
 * Mutable holder for a visibility flag, a progress value and message text.
 */
package com.teldabex.teacher.viewmodel

data class DownloadMessage(
    var visible: Boolean,
    var progress: Float,
    var message: String
)
