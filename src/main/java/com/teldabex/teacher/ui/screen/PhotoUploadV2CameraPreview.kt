/*
 * Shows a CameraX back-camera preview in Compose and, once the camera is bound, gives the caller
 * capture and torch controls. The composable waits for the process camera provider, then binds a
 * preview and a low-latency ImageCapture to the lifecycle owner. It then calls onCameraReady with
 * a flash flag, a shutter action and a torch toggle. The shutter runs a centre autofocus and
 * exposure pass through startFocusMetering, which calls back once, at the latest when its timeout
 * expires. takePhotoToFile then writes a JPEG and reports its Uri and the preview aspect ratio
 * through onCaptured. A change of lensFacing or owner unbinds and rebinds.
 */
package com.teldabex.teacher.ui.screen

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@Composable
fun PhotoUploadV2CameraPreview(
    modifier: Modifier = Modifier,
    lensFacing: Int = 0,
    onCaptured: (PhotoUploadV2CapturedImage) -> Unit,
    onCameraReady: (PhotoUploadV2CameraReady) -> Unit,
    owner: LifecycleOwner = LocalLifecycleOwner.current
) {
    val context = LocalContext.current
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }

    // Keyed on lensFacing, so a new value builds a new view and restarts the binding effect keyed
    // on it. FILL_CENTER crops the feed to fill the view, and COMPATIBLE renders through a
    // TextureView.
    val previewView = remember(lensFacing) {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // Used for the provider listener and the focus callbacks, so both run on the UI thread, the
    // same thread as the Handler in startFocusMetering.
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }

    // The camera selector is always built for the back lens
    val boundLensFacing = remember { CameraSelector.LENS_FACING_BACK }

    // Held as Compose state so the shutter and torch lambdas read the latest binding when they
    // run, not the values from when they were created.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var boundCamera by remember { mutableStateOf<Camera?>(null) }

    LaunchedEffect(lensFacing, owner) {
        try {
            // Never waits on the main thread: a provider still starting has nothing bound, and
            // bindCamera unbinds before it binds.
            if (cameraProviderFuture.isDone) cameraProviderFuture.get().unbindAll()
        } catch (_: Exception) { }
    }

    // Unbinds all use cases when lensFacing or owner changes or the composable leaves composition;
    // any exception is swallowed.
    DisposableEffect(lensFacing, owner) {
        onDispose {
            try {
                cameraProviderFuture.get().unbindAll()
            } catch (_: Exception) { }
        }
    }

    DisposableEffect(lensFacing, owner, previewView) {
        // addListener runs this on the main executor once the provider future completes, or right
        // away if it is already complete.
        val bindCamera = Runnable {
            try {
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build()
                val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
                // Stored before binding so the shutter lambda can reach the capture use case
                // through state.
                imageCapture = capture

                val cameraSelectorForLens = CameraSelector.Builder().requireLensFacing(boundLensFacing).build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // bindToLifecycle adds to whatever the provider already has bound, so an earlier
                // preview and capture pair is removed first.
                cameraProvider.unbindAll()
                val camera = cameraProvider.bindToLifecycle(owner, cameraSelectorForLens, preview, capture)
                boundCamera = camera

                try {
                    // Focuses at the view centre, for example (540, 720) on a 1080x1440 view; if
                    // the view is not laid out or anything throws, the initial focus is simply
                    // skipped.
                    val meteringPoint = previewView.meteringPointFactory.createPoint(
                        previewView.width / 2f,
                        previewView.height / 2f
                    )
                    startFocusMetering(camera, meteringPoint, mainExecutor, timeoutMs = 600L) { }
                } catch (_: Throwable) { }

                // Returning true consumes every touch event; only the finger lift focuses, at the
                // point where it left the screen.
                previewView.setOnTouchListener { _, event ->
                    if (event.action == android.view.MotionEvent.ACTION_UP) {
                        val meteringPoint = previewView.meteringPointFactory.createPoint(event.x, event.y)
                        startFocusMetering(camera, meteringPoint, mainExecutor, timeoutMs = 600L) { }
                    }
                    true
                }

                val hasFlashUnit = camera.cameraInfo.hasFlashUnit() == true
                // Reached only after a successful bind; if binding throws, the catch below logs it
                // and the caller never receives these controls.
                onCameraReady(
                    PhotoUploadV2CameraReady(
                        hasFlashUnit,
                        {
                            val currentCapture = imageCapture ?: return@PhotoUploadV2CameraReady
                            // Width over height, for example 1080/1440 = 0.75; it is null before
                            // layout, when either size is still 0.
                            val previewAspect = if (previewView.width > 0 && previewView.height > 0) {
                                previewView.width.toFloat() / previewView.height.toFloat()
                            } else null
                            val cameraForFocus = boundCamera
                            if (cameraForFocus == null) {
                                takePhotoToFile(currentCapture, context, previewAspect, onCaptured)
                                return@PhotoUploadV2CameraReady
                            }
                            val meteringPoint = previewView.meteringPointFactory.createPoint(
                                previewView.width / 2f,
                                previewView.height / 2f
                            )
                            // The photo is taken when focusing completes or after 700 ms,
                            // whichever comes first.
                            startFocusMetering(cameraForFocus, meteringPoint, mainExecutor, timeoutMs = 700L) {
                                takePhotoToFile(currentCapture, context, previewAspect, onCaptured)
                            }
                        },
                        {
                            val torchCamera = boundCamera ?: return@PhotoUploadV2CameraReady
                            if (hasFlashUnit) {
                                // Turn the torch on unless it is currently on
                                val torchState = torchCamera.cameraInfo.torchState.value
                                // When the torch is ON this passes false and switches it off; an
                                // unknown (null) state switches it on.
                                torchCamera.cameraControl.enableTorch(torchState == null || torchState != TorchState.ON)
                            }
                        }
                    )
                )
            } catch (exc: Exception) {
                Log.e("PhotoUploadV2", "Camera bind failed", exc)
            }
        }

        cameraProviderFuture.addListener(bindCamera, mainExecutor)

        // Clears the touch listener so it no longer holds the old camera, then unbinds.
        onDispose {
            try {
                previewView.setOnTouchListener(null)
            } catch (_: Throwable) { }
            try {
                cameraProviderFuture.get().unbindAll()
            } catch (_: Exception) { }
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered view; padding is applied before clipping, so the
        // rounded corners sit inside the 24 dp inset.
        AndroidView(
            factory = { previewView },
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .clip(RoundedCornerShape(16.dp))
        )
    }
}

private fun startFocusMetering(
    camera: Camera,
    meteringPoint: MeteringPoint,
    executor: Executor,
    timeoutMs: Long,
    onDone: () -> Unit
) {
    val handler = Handler(Looper.getMainLooper())
    // The timeout and the future listener both run on the main thread in the calls shown, so this
    // plain flag is enough to let onDone run only once.
    var finished = false

    fun finishOnce() {
        if (finished) return
        finished = true
        onDone()
    }

    // Posted before focusing starts, so onDone still fires if the camera is slow or never answers;
    // a later call does nothing.
    handler.postDelayed({ finishOnce() }, timeoutMs)

    try {
        val action = FocusMeteringAction.Builder(
            meteringPoint,
            FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
        )
            .setAutoCancelDuration(2, TimeUnit.SECONDS)
            .build()
        // Cancels any earlier focus action so the new point replaces it instead of competing with
        // it.
        camera.cameraControl.cancelFocusAndMetering()
        val future = camera.cameraControl.startFocusAndMetering(action)
        // The listener fires on success, failure or cancellation alike, so onDone does not mean
        // focus was achieved.
        future.addListener({ finishOnce() }, executor)
    } catch (_: Throwable) {
        // If building or starting the action throws, finish at once; the pending timeout then does
        // nothing.
        finishOnce()
    }
}

private fun takePhotoToFile(
    imageCapture: ImageCapture,
    context: Context,
    previewAspect: Float?,
    onCaptured: (PhotoUploadV2CapturedImage) -> Unit
) {
    // The name is the current time down to milliseconds, so two shots in the same second get
    // different files; Locale.US keeps the digits ASCII.
    val photoFile = File(
        getOutputDirectory(context),
        SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis()) + ".jpg"
    )
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            // Only logs; onCaptured is not called, so the caller gets no result for a failed shot.
            override fun onError(exc: ImageCaptureException) {
                Log.e("PhotoUploadV2", "Photo capture failed: ${exc.message}", exc)
            }

            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                // Falls back to the file's own Uri when CameraX reports no saved Uri.
                onCaptured(
                    PhotoUploadV2CapturedImage(output.savedUri ?: Uri.fromFile(photoFile), previewAspect)
                )
            }
        }
    )
}

private fun getOutputDirectory(context: Context): File {
    val mediaDir = context.externalMediaDirs.firstOrNull()?.let {
        File(it, "PhotoUploadV2").apply { mkdirs() }
    }
    // Uses internal app storage when there is no external media directory or its subfolder could
    // not be created.
    return if (mediaDir != null && mediaDir.exists()) mediaDir else context.filesDir
}
