/*
 * Builds the V1 camera screen out of V2 parts. A header sits on top, the V2 preview fills the
 * middle and a shutter button sits at the bottom. The shutter calls whatever capture function the
 * preview hands over once the camera is ready, and each captured photo's Uri goes on to
 * onImageCaptured.
 */
package com.teldabex.teacher.ui.compositions

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.teldabex.teacher.ui.screen.PhotoUploadV2CameraPreview

/**
 * The V1 camera: the V2 preview under a back header, with a shutter that hands on the photo's Uri.
 */
@Composable
fun CameraPreview(onImageCaptured: (Uri) -> Unit, onBack: () -> Unit) {
    // Holds the capture function that onCameraReady supplies. It is null until the camera is
    // ready, and while it is null the shutter is disabled and a click does nothing.
    var takePhoto by remember { mutableStateOf<(() -> Unit)?>(null) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        CameraHeader(onBack = onBack)
        // The 50 dp top and 140 dp bottom padding keep the preview clear of the header drawn
        // before it and of the shutter row.
        PhotoUploadV2CameraPreview(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 50.dp, bottom = 140.dp),
            onCaptured = { onImageCaptured(it.uri) },
            onCameraReady = { takePhoto = it.takePhoto }
        )
        Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp)) {
            PhotoUploadV2ActionCircleButton(onClick = { takePhoto?.invoke() }, enabled = takePhoto != null) {
                // A plain white 52 dp disc inside the default 64 dp action button marks it as the
                // shutter.
                Box(modifier = Modifier.size(52.dp).background(Color.White, CircleShape))
            }
        }
    }
}
