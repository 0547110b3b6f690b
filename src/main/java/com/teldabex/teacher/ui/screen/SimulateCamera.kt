/*
 * Shows a camera screen that opens only after the runtime camera permission is granted, then
 * uploads each captured photo and reports the result to the caller. When the view model marks the
 * camera visible while the permission state is Initial, a permission request starts, and its
 * callback moves the state to Granted, PermanentDenied or TemporaryDenied. Granted renders the
 * preview, whose capture callback stores a Uri that an effect uploads through the view model
 * before calling onSuccess or onFailed. Each denied state shows a dialog whose buttons report
 * failure and return the state to Initial.
 */
package com.teldabex.teacher.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.teldabex.teacher.ui.compositions.CameraPreview
import com.teldabex.teacher.ui.compositions.CustomSnackbar
import com.teldabex.teacher.ui.compositions.MiniLoading
import com.teldabex.teacher.ui.compositions.TeacherAlertDialog
import com.teldabex.teacher.ui.compositions.rememberCameraPermissionRequester
import com.teldabex.teacher.viewmodel.SnackbarState
import unnamed.CameraViewModel
import unnamed.UploadState

@Composable
fun SimulateCameraX(
    cameraViewModel: CameraViewModel,
    onSuccess: (String) -> Unit,
    onFailed: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current // 获取当前的上下文实例，用于上传照片和打开设置
    // A null value means no photo is waiting, and setting a Uri here is what starts the upload
    // effect below.
    var photoFileUri by remember { mutableStateOf<Uri?>(null) }
    // 保存照片文件的Uri的状态，用于在拍照后传递给上传逻辑

    val uploadState by cameraViewModel.uploadState.collectAsState() // 上传状态

    // The permission effect below is keyed on this value, so it reruns only when visibility
    // changes.
    val cameraVisible by remember { derivedStateOf { cameraViewModel.cameraVisible } }
    var permissionState by remember { mutableStateOf<PermissionState>(PermissionState.Initial) }

    // Clearing photoFileUri at the end restarts this effect, but that run stops at once on the
    // null check.
    LaunchedEffect(photoFileUri) {
        val uri = photoFileUri ?: return@LaunchedEffect
        // 拍照后立即触发上传
        val photoPath = cameraViewModel.uploadPhoto(uri, context)
        // An empty path counts as a failed upload, so the caller gets onFailed instead of a path.
        if (photoPath.isNotEmpty()) {
            // 传递照片路径到上层
            onSuccess(photoPath)
        } else {
            onFailed()
        }
        // 重置状态，防止重复上传
        photoFileUri = null
        // Runs after the callbacks, so the preview shows the upload state until the result has
        // been passed up.
        cameraViewModel.resetUploadState()
    }

    // ===== 相机权限请求结果处理 =====
    val requestCameraPermission = rememberCameraPermissionRequester { granted, permanentDenied ->
        when {
            granted -> {
                Log.i("SimulateCameraX", "✅ 相机权限已授予，启动相机")
                // Marks the camera visible before moving to Granted, so the preview branch below
                // renders once permission exists.
                cameraViewModel.updateCameraVisible(true)
                permissionState = PermissionState.Granted
            }
            permanentDenied -> {
                Log.w("SimulateCameraX", "❌ 相机权限被永久拒绝，提示去设置")
                permissionState = PermissionState.PermanentDenied
            }
            else -> {
                Log.w("SimulateCameraX", "⚠️ 用户暂时拒绝了权限")
                permissionState = PermissionState.TemporaryDenied
            }
        }
    }

    // Requests only from Initial, so after a grant or a denial nothing requests again until the
    // state returns to Initial and visibility changes.
    LaunchedEffect(cameraVisible) {
        if (cameraVisible && permissionState == PermissionState.Initial) {
            requestCameraPermission()
        }
    }

    // ===== 权限处理逻辑 =====
    if (cameraVisible) {
        // Nothing renders while the camera is hidden, and Initial renders nothing while the
        // request is pending.
        when (permissionState) {
            PermissionState.Granted -> {

                CameraContent(
                    uploadState = uploadState,
                    onImageCaptured = { uri -> photoFileUri = uri },
                    onBack = onBack,
                    snackbarState = cameraViewModel.snackbarState
                )
            }

            PermissionState.PermanentDenied -> {
                // Both buttons report failure and reset to Initial; confirm also opens this app's
                // settings page.
                PermanentDeniedDialog(
                    onDismiss = {
                        onFailed()
                        permissionState = PermissionState.Initial
                    },
                    onConfirm = {
                        onFailed()
                        permissionState = PermissionState.Initial
                        openAppSettings(context)
                    }
                )
            }

            PermissionState.TemporaryDenied -> {
                // Resetting to Initial does not change cameraVisible, so the effect above will not
                // rerun; confirm therefore calls the requester itself to ask again.
                TemporaryDeniedDialog(
                    onDismiss = {
                        onFailed()
                        permissionState = PermissionState.Initial
                    },
                    onConfirm = {
                        onFailed()
                        permissionState = PermissionState.Initial
                        requestCameraPermission()
                    }
                )
            }

            PermissionState.Initial -> { /* 初始状态，等待权限请求 */
            }
        }
    }
}

@Composable
private fun CameraContent(
    uploadState: UploadState,
    onImageCaptured: (Uri) -> Unit,
    onBack: () -> Unit,
    snackbarState: SnackbarState
) {
    Simulate(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .windowInsetsPadding(WindowInsets.systemBars),

        onDismissRequest = onBack,

        content =  {
            when (uploadState) {
                // The preview stays on screen during an upload, with a transparent loading overlay
                // drawn over it.
                UploadState.IDLE, UploadState.LOADING -> { // 空闲或上传中显示相机预览
                    CameraPreview(
                        onImageCaptured = onImageCaptured,
                        onBack = onBack
                    )

                    if (uploadState == UploadState.LOADING) {
                        MiniLoading(backgroundColor = Color.Transparent)
                    }
                }
                // Nothing is drawn for these states; the snackbar below is rendered for every
                // upload state.
                UploadState.SUCCESS,
                UploadState.ERROR -> { // 成功 或 上传失败通过Snackbar

                }
            }
            // 结果通知
            CustomSnackbar(
                state = snackbarState
            )
        }

    )

}

@Composable
private fun PermanentDeniedDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    TeacherAlertDialog(
        title = "访问相机权限被禁用",
        text = "您已永久禁用相机权限，无法拍摄照片。请前往设置手动开启相机权限，以继续使用此功能。",
        okText = "设置",
        onDismiss = onDismiss,
        onConfirm = onConfirm
    )
}

@Composable
private fun TemporaryDeniedDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    TeacherAlertDialog(
        title = "需要相机权限",
        text = "此功能需要相机权限来拍摄照片，请允许访问相机。否则，您将无法使用拍摄功能。",
        okText = "授权",
        onDismiss = onDismiss,
        onConfirm = onConfirm
    )
}

/**
 * Builds a package: Uri from this app's package name, so the settings screen opens on this app's
 * details page, where the user can enable the camera permission by hand.
 */
private fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }
    context.startActivity(intent)
}
