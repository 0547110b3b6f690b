// A plain stand-in for the camera device in Robolectric runs. Robolectric's camera2 shadows open a camera
// and configure a capture session, but never deliver a frame, so ImageCapture.takePicture would never call
// back. These two shadows are registered for every Robolectric run by the line
// `shadows=stubs.FakeCameraManager,stubs.FakeImageCapture` in src/test/resources/robolectric.properties:
// FakeCameraManager provides one back camera whenever none is registered, and FakeImageCapture draws a
// picture of its own (no camera frames are involved) and saves it as a JPEG.
package stubs

import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Size
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.FileOutputStream
import java.util.concurrent.Executor

/** Adds one back camera (id "0") when none is registered; Robolectric's reset clears it after each test. */
@Implements(CameraManager::class)
class FakeCameraManager : ShadowCameraManager() {
    @Implementation
    override fun getCameraIdList(): Array<String> {
        if (super.getCameraIdList().isEmpty()) addCamera("0", backCamera())
        return super.getCameraIdList()
    }

    private fun backCamera(): CameraCharacteristics {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1) // else startFocusAndMetering fails at once
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        // HAL formats: 0x21 BLOB (JPEG), 0x22 PRIVATE, 0x23 YUV_420_888. A Preview needs a size within
        // Robolectric's 320x470 display, hence the small ones.
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (format in intArrayOf(0x21, 0x22, 0x23)) {
            for (size in listOf(Size(1280, 960), Size(1280, 720), Size(640, 480), Size(320, 240))) {
                map.addOutputSize(format, size)
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        return chars
    }
}

/** Replaces the file-saving takePicture: draws a document-like picture and writes it as a JPEG. */
@Implements(ImageCapture::class)
class FakeImageCapture {
    @RealObject
    lateinit var real: ImageCapture

    @Implementation
    fun takePicture(
        options: ImageCapture.OutputFileOptions,
        executor: Executor,
        callback: ImageCapture.OnImageSavedCallback,
    ) {
        if (real.camera == null) {
            executor.execute {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera [$real]", null))
            }
            return
        }
        val info = real.resolutionInfo
        val size = info?.resolution ?: Size(640, 480)
        val turned = info != null && info.rotationDegrees % 180 != 0
        val width = if (turned) size.height else size.width
        val height = if (turned) size.width else size.height
        val file = options.file
        val error: Exception? = try {
            requireNotNull(file) { "FakeImageCapture saves to a File only" }
            val bitmap = drawPicture(width, height)
            val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bitmap.recycle()
            if (written) null else IllegalStateException("JPEG encoding failed")
        } catch (e: Exception) {
            e
        }
        executor.execute {
            if (error != null) {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Cannot save the picture: ${error.message}", error))
            } else {
                callback.onCaptureStarted()
                callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file), ImageCapture.OUTPUT_FORMAT_JPEG))
            }
        }
    }

    /** A blue-green gradient with a white sheet on it and a few dark lines of "text" on the sheet. */
    private fun drawPicture(width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height)
        val left = width / 8; val right = width - width / 8
        val top = height / 10; val bottom = height - height / 10
        val lineHeight = maxOf(2, height / 50); val pitch = lineHeight * 3
        val textLeft = left + (right - left) / 10; val textRight = right - (right - left) / 10
        for (y in 0 until height) {
            val line = (y - top - pitch) / pitch
            val onLine = y >= top + pitch && (y - top - pitch) % pitch < lineHeight && line < 8
            val lineEnd = textLeft + (textRight - textLeft) * (55 + (line * 37) % 45) / 100
            for (x in 0 until width) {
                pixels[y * width + x] = when {
                    x < left || x >= right || y < top || y >= bottom ->
                        argb(40 + 120 * x / width, 70 + 110 * y / height, 150)
                    onLine && x in textLeft until lineEnd -> argb(30, 30, 40)
                    else -> argb(250, 250, 250)
                }
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    private fun argb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}
