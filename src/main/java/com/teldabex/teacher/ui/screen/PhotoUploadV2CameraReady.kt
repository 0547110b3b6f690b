/*
 * Torch availability, paired with callbacks that take a photo and toggle the torch.
 */
package com.teldabex.teacher.ui.screen

data class PhotoUploadV2CameraReady(
    val hasTorch: Boolean,
    val takePhoto: () -> Unit,
    val toggleTorch: () -> Unit,
)
