/*
 * Runs a capture, review and upload flow over a WebView while cameraViewModel.cameraV2Visible is
 * true, and reports each outcome to the page through jsbInstance's "openCameraV2" callback as a
 * JSON string. A capture sets captured, and the effect at the end decodes it upright, optionally
 * crops it, and stores it in result, which switches the camera screen to the result screen.
 * Confirming uploads the bitmap through the repository, builds a URL from the returned bucket and
 * key, hides the camera and sends status 1. Failures send -1 and cancelling sends 0, while
 * orientation stays locked to portrait until the flow hides.
 */
package com.teldabex.teacher.ui.screen

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.teldabex.teacher.data.repository.PhotoUploadV2Repository
import com.teldabex.teacher.jsbridge.JsBridgeController
import com.teldabex.teacher.ui.compositions.MiniLoading
import com.teldabex.teacher.utils.ImageV2Utils
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale
import unnamed.CameraViewModel

@Composable
fun PhotoUploadV2Flow(
    jsbInstance: JsBridgeController,
    webView: WebView,
    cameraViewModel: CameraViewModel,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val repository = remember { PhotoUploadV2Repository() }

    // Acts as a one-shot handoff from the camera screen to the effect at the end, which clears it
    // as soon as it reads it.
    var captured by remember { mutableStateOf<PhotoUploadV2CapturedImage?>(null) }
    var result by remember { mutableStateOf<Bitmap?>(null) }
    var uploading by remember { mutableStateOf(false) }
    // Incremented each time the user backs out of the result screen, and passed to the camera
    // screen as lensFacing.
    var cameraSessionKey by remember { mutableIntStateOf(0) }

    // The WebView uses a software layer while the camera is shown, a hardware layer otherwise.
    LaunchedEffect(cameraViewModel.cameraV2Visible) {
        webView.setLayerType(
            if (cameraViewModel.cameraV2Visible) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_HARDWARE,
            null,
        )
    }

    DisposableEffect(cameraViewModel.cameraV2Visible, activity) {
        if (cameraViewModel.cameraV2Visible && activity != null) {
            // The previous orientation is kept so that onDispose restores it when visibility turns
            // false or the activity changes. If the context is not an Activity, nothing is locked.
            val prev = activity.requestedOrientation
            @Suppress("SourceLockedOrientationActivity")
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            onDispose { activity.requestedOrientation = prev }
        } else {
            onDispose { }
        }
    }

    // The effects above are registered before this return, so they still react when the flow
    // hides. The capture effect below leaves composition and is cancelled while hidden.
    if (!cameraViewModel.cameraV2Visible) return

    val resultPreview = result
    if (resultPreview == null) {
        PhotoUploadV2CameraScreen(
            onCaptured = { captured = it },
            onCancel = {
                cameraViewModel.updateCameraV2Visible(false)
                jsbInstance.invokeJSBCallback(
                    methodName = "openCameraV2",
                    extra = buildOpenCameraV2Result(status = 0),
                )
            },
            onPermissionDenied = {
                cameraViewModel.updateCameraV2Visible(false)
                jsbInstance.invokeJSBCallback(
                    methodName = "openCameraV2",
                    extra = buildOpenCameraV2Result(status = -1),
                )
            },
            lensFacing = cameraSessionKey,
        )
    } else {
        PhotoUploadV2ResultScreen(
            bitmap = resultPreview,
            onBack = { if (!uploading) { cameraSessionKey++; result = null } },
            onConfirm = { finalBitmap ->
                if (uploading) return@PhotoUploadV2ResultScreen
                uploading = true
                scope.launch {
                    try {
                        val ref = repository.uploadBitmapToTos(finalBitmap)
                        // A leading slash is dropped, so "/a/b.jpg" becomes uri "a/b.jpg",
                        // fileName "b.jpg" and fileType 5. A key with no slash gives an empty
                        // fileName.
                        val rawKey = ref.key.removePrefix("/")
                        val objectUrl = buildPermanentTosUrl(bucket = ref.bucket, keyOnly = rawKey)
                        val fileName = rawKey.substringAfterLast('/', "")
                        val fileType = inferFileType(rawKey)
                        cameraViewModel.showTransitionCover()
                        cameraViewModel.updateCameraV2Visible(false)
                        jsbInstance.invokeJSBCallback(
                            methodName = "openCameraV2",
                            extra = buildOpenCameraV2Result(
                                status = 1,
                                uri = rawKey,
                                url = objectUrl,
                                fileType = fileType,
                                fileName = fileName,
                            ),
                        )
                    } catch (_: Exception) {
                        cameraViewModel.updateCameraV2Visible(false)
                        jsbInstance.invokeJSBCallback(
                            methodName = "openCameraV2",
                            extra = buildOpenCameraV2Result(status = -1, fileName = ""),
                        )
                    } finally {
                        // Runs on success and failure alike, so the next time the flow is shown it
                        // starts on the camera screen, not on a stale result.
                        uploading = false
                        result = null
                    }
                }
            },
            onRotateLeft = {
                if (!uploading) {
                    val w = it.width
                    val h = it.height
                    val m = Matrix().apply { postRotate(-90f) }
                    // Rotates 90 degrees counterclockwise and swaps the dimensions, so a 4000x3000
                    // bitmap becomes 3000x4000. Assigning result recomposes the result screen with
                    // the rotated bitmap.
                    result = Bitmap.createBitmap(it, 0, 0, w, h, m, true)
                }
            },
        )

        if (uploading) {
            MiniLoading(text = "正在处理图片，请稍候...", backgroundColor = Color.Black.copy(alpha = 0.6f))
        }
    }

    LaunchedEffect(captured) {
        val image = captured ?: return@LaunchedEffect
        // Clearing captured restarts this effect with null, and that run returns at once at the
        // line above.
        captured = null
        val resolver = webView.context.contentResolver
        val uprightBitmap = ImageV2Utils.decodeUprightBitmap(resolver, image.uri)
        if (uprightBitmap == null) {
            cameraViewModel.updateCameraV2Visible(false)
            jsbInstance.invokeJSBCallback(
                methodName = "openCameraV2",
                extra = buildOpenCameraV2Result(status = -1, fileName = ""),
            )
            return@LaunchedEffect
        }

        // With a null previewAspect, the upright bitmap is used uncropped.
        val matchedBitmap = image.previewAspect?.let {
            ImageV2Utils.centerCropToAspect(uprightBitmap, it)
        } ?: uprightBitmap
        result = matchedBitmap
    }
}

private fun buildOpenCameraV2Result(
    status: Int,
    uri: String = "",
    url: String = "",
    fileType: Int = 0,
    fileName: String? = null,
): String {
    // file_name is added only when one is passed. Cancel and permission-denied omit it, while
    // decode and upload failures send "".
    val data = JSONObject().apply {
        put("uri", uri)
        put("url", url)
        put("file_type", fileType)
        if (fileName != null) put("file_name", fileName)
    }
    return JSONObject().apply {
        put("status", status)
        // data is nested as a string, not an object, giving output like
        // {"status":1,"data":"{\"uri\":\"a/b.jpg\",...}"}.
        put("data", data.toString())
    }.toString()
}

private fun inferFileType(uri: String): Int {
    // The suffix check ignores case, so "A/B.JPEG" gives 5, ".png" gives 4, and anything else,
    // including a key with no extension, gives 0.
    val lower = uri.lowercase(Locale.ROOT)
    return when {
        lower.endsWith(".png") -> 4
        lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> 5
        else -> 0
    }
}

private fun buildPermanentTosUrl(
    bucket: String,
    keyOnly: String,
): String {
    // The bucket becomes the leftmost host label and keyOnly the path, with no slash added or
    // stripped, so the caller passes the key without its leading slash.
    return "https://$bucket.tos-cn-beijing.volces.com/$keyOnly"
}
