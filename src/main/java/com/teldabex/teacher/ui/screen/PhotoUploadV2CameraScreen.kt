/*
 * Camera capture screen: it asks for camera permission when it first appears, then shows a live
 * preview with album, shutter and torch controls once access is granted, or a dialog if it is
 * denied. The preview reports readiness through a callback that hands back takePhoto and
 * toggleTorch lambdas. These are kept in state and called by the bottom-bar buttons. Images from
 * the preview or from either album picker all leave through onCaptured. isTakingPhoto guards
 * against double capture and shows a loading overlay until the preview delivers its result.
 */
package com.teldabex.teacher.ui.screen

import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.teldabex.teacher.R
import com.teldabex.teacher.ui.compositions.CameraHeader
import com.teldabex.teacher.ui.compositions.MiniLoading
import com.teldabex.teacher.ui.compositions.PhotoUploadV2ActionCircleButton
import com.teldabex.teacher.ui.compositions.PhotoUploadV2BottomBar
import com.teldabex.teacher.ui.compositions.PhotoUploadV2IconCircleButton
import com.teldabex.teacher.ui.compositions.TeacherAlertDialog
import com.teldabex.teacher.ui.compositions.openAppSettings
import com.teldabex.teacher.ui.compositions.rememberCameraPermissionRequester

/**
 * 拍照上传 V2 - 自定义相机页面
 *
 * 功能：
 * - 实时相机预览
 * - 拍照功能
 * - 相册选择
 * - 手电筒控制
 */

@Composable
fun PhotoUploadV2CameraScreen(
    onCaptured: (PhotoUploadV2CapturedImage) -> Unit,
    onCancel: () -> Unit,
    onPermissionDenied: () -> Unit,
    lensFacing: Int = 0
) {
    // Used for the torch Toast and for opening the app settings page.
    val context = LocalContext.current

    // 权限状态机
    var permissionState by remember<MutableState<PermissionState>> { mutableStateOf(PermissionState.Initial) }

    // 相册加载状态
    var isAlbumLoading by remember { mutableStateOf(false) }

    // 拍照处理中
    var isTakingPhoto by remember { mutableStateOf(false) }

    // 手电筒能力与状态
    var hasTorch by remember { mutableStateOf(false) }
    // Kept locally and flipped on each tap after toggleTorch runs, not read back from the camera,
    // so it only drives the button's selected look.
    var torchEnabled by remember { mutableStateOf(false) }
    // Both stay null until the preview's onCameraReady fires, so shutter taps before then do
    // nothing through the safe call.
    var toggleTorch by remember { mutableStateOf<(() -> Unit)?>(null) }
    var takePhoto by remember { mutableStateOf<(() -> Unit)?>(null) }

    // A grant takes priority over the permanent flag; otherwise the flag decides, so granted=false
    // with permanentlyDenied=true gives PermanentDenied and false/false gives TemporaryDenied.
    val requestCameraPermission = rememberCameraPermissionRequester { granted, permanentlyDenied ->
        permissionState = when {
            granted -> PermissionState.Granted
            permanentlyDenied -> PermissionState.PermanentDenied
            else -> PermissionState.TemporaryDenied
        }
    }

    // 系统图库 Picker（Photo Picker，不需要存储权限）
    val pickMedia = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri: android.net.Uri? ->
            isAlbumLoading = false
            uri?.let {
                // Picked images come with no preview to match, so previewAspect is null.
                val captured = PhotoUploadV2CapturedImage(uri = it, previewAspect = null)
                // Reached only for a non-null uri; a cancelled pick returns null, which has
                // already cleared the album overlay above and stops there.
                onCaptured(captured)
            }
        }
    )

    // 系统图库 Fallback（Photo Picker 不可用时）
    val fallbackPick = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: android.net.Uri? ->
            isAlbumLoading = false
            uri?.let {
                // Built the same way as the Photo Picker result, so callers can't tell which
                // picker produced the image.
                val captured = PhotoUploadV2CapturedImage(uri = it, previewAspect = null)
                onCaptured(captured)
            }
        }
    )

    // Keyed on Unit, so it runs once when the screen enters composition; the Initial check skips
    // the request if a result has already set the state.
    LaunchedEffect(Unit) {
        if (permissionState == PermissionState.Initial) {
            requestCameraPermission()
        }
    }

    // Children stack in order, so the header, the state-specific content and any overlays drawn
    // later sit on top; the system-bar insets keep controls clear of the status and navigation
    // bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        // 顶部控制栏
        CameraHeader(onBack = onCancel)

        // Only Granted builds the camera UI; the denied states show dialogs over the header alone.
        when (permissionState) {
            // The preview's 160dp bottom padding leaves room for the bottom bar, which sits at
            // 48dp from the bottom.
            PermissionState.Granted -> {
                // 相机预览区域
                PhotoUploadV2CameraPreview(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 50.dp, bottom = 160.dp),
                    lensFacing = lensFacing,
                    onCaptured = { captured ->
                        isTakingPhoto = false
                        onCaptured(captured)
                    },
                    onCameraReady = { ready ->
                        hasTorch = ready.hasTorch
                        toggleTorch = ready.toggleTorch
                        takePhoto = {
                            if (!isTakingPhoto) {
                                // The flag is set before capture starts, so a second tap during
                                // capture is ignored; only the preview's onCaptured callback
                                // resets it.
                                isTakingPhoto = true
                                ready.takePhoto()
                            }
                        }
                    }
                )

                // Anchored to BottomCenter of the Box, drawn over the preview's padded gap.
                PhotoUploadV2BottomBar(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    bottomPadding = 48.dp,
                    leftContent = {
                        PhotoUploadV2IconCircleButton(
                            iconRes = R.drawable.ic_photo_upload_v2_album,
                            label = "相册",
                            onClick = {
                                isAlbumLoading = true
                                try {
                                    // isAlbumLoading was set just before this call; whichever
                                    // picker runs clears it in its result callback.
                                    pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                } catch (e: Exception) {
                                    // If launching the Photo Picker throws, the broader GetContent
                                    // picker is opened instead, filtered to image MIME types.
                                    Log.w("PhotoUploadV2", "PickVisualMedia not available, fallback GetContent", e)
                                    fallbackPick.launch("image/*")
                                }
                            },
                            enabled = true,
                            selected = false,
                            containerColor = Color.White.copy(alpha = 0.14f),
                            selectedColor = Color(0xFF4255FF)
                        )
                    },
                    centerContent = {
                        ShutterButton(
                            enabled = !isTakingPhoto,
                            onClick = { takePhoto?.invoke() }
                        )
                    },
                    rightContent = {
                        PhotoUploadV2IconCircleButton(
                            iconRes = R.drawable.ic_photo_upload_v2_flash,
                            label = "手电筒",
                            onClick = {
                                if (hasTorch) {
                                    // Safe call: hasTorch only becomes true in onCameraReady,
                                    // which also sets toggleTorch.
                                    toggleTorch?.invoke()
                                    torchEnabled = !torchEnabled
                                } else {
                                    // Also shown before the camera is ready, because hasTorch
                                    // starts false.
                                    Toast.makeText(context, "当前设备不支持手电筒", Toast.LENGTH_SHORT).show()
                                }
                            },
                            enabled = true,
                            selected = torchEnabled,
                            containerColor = Color.White.copy(alpha = 0.14f),
                            selectedColor = Color(0xFF4255FF)
                        )
                    }
                )

                // Drawn after the bottom bar so the dim layer covers it while a picker is open.
                if (isAlbumLoading) {
                    MiniLoading(backgroundColor = Color.Black.copy(alpha = 0.6f))
                }

                // The same overlay covers the controls during capture, alongside the disabled
                // shutter.
                if (isTakingPhoto) {
                    MiniLoading(backgroundColor = Color.Black.copy(alpha = 0.6f))
                }
            }

            // Dismissing hands control back to the caller; confirming asks again, and the
            // requester callback rewrites permissionState.
            PermissionState.TemporaryDenied -> {
                TeacherAlertDialog(
                    title = "需要相机权限",
                    text = "拍照上传需要相机权限，请允许访问相机。",
                    okText = "重新授权",
                    onDismiss = onPermissionDenied,
                    onConfirm = { requestCameraPermission() }
                )
            }

            PermissionState.PermanentDenied -> {
                // Confirming only opens the app settings page; permissionState is not changed
                // here, so this dialog stays up after the user returns.
                TeacherAlertDialog(
                    title = "需要相机权限",
                    text = "相机权限被禁用。请前往设置开启相机权限后继续使用拍照上传。",
                    okText = "去设置",
                    onDismiss = onPermissionDenied,
                    onConfirm = { openAppSettings(context) }
                )
            }

            // Nothing below the header is drawn while the first permission request is pending.
            PermissionState.Initial -> Unit
        }
    }
}

/**
 * Wraps the action circle button so every tap gives long-press haptic feedback before forwarding
 * the click; the 64dp outer circle around the 52dp white disc leaves a 6dp ring on each side.
 */
@Composable
private fun ShutterButton(
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Read during composition because composition locals can't be accessed inside the click
    // lambda.
    val haptics = LocalHapticFeedback.current
    PhotoUploadV2ActionCircleButton(
        onClick = {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onClick()
        },
        enabled = enabled,
        size = 64.dp
    ) {
        // 快门内圈
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(Color.White, CircleShape)
        )
    }
}
