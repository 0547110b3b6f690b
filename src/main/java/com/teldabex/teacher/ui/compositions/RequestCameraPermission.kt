/*
 * Handles the camera permission for Compose screens. RequestCameraPermission asks for the
 * permission by itself whenever it is not granted, shows its content only once granted, and
 * reports each grant or answered denial through onResult. rememberCameraPermissionRequester
 * instead returns a function that asks on demand. Both treat a denial after which no rationale is
 * shown as permanent, and openAppSettings sends the user to this app's settings page.
 */
package com.teldabex.teacher.ui.compositions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.accompanist.permissions.PermissionStatus
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

@Composable
fun RequestCameraPermission(
    onResult: (isGranted: Boolean, isPermanentDenied: Boolean) -> Unit,
    content: @Composable (isGranted: Boolean) -> Unit
) {
    // A denial is reported only once the request has been answered.
    var answered by remember { mutableStateOf(false) }
    // The callback sets answered, so the Denied status present before any prompt is never reported
    // as a denial.
    val permissionState = rememberPermissionState(Manifest.permission.CAMERA) { answered = true }

    // Handle one-time events based on permission state changes
    LaunchedEffect(permissionState.status, answered) {
        when (val status = permissionState.status) {
            is PermissionStatus.Granted -> onResult(true, false)
            is PermissionStatus.Denied -> if (answered) onResult(false, !status.shouldShowRationale)
        }
    }

    // Render content based on permission state
    if (permissionState.status.isGranted) {
        // Content is only ever called with true; while the permission is not granted, nothing is
        // drawn.
        content(true)
    } else {
        // Automatically request permission when not granted
        LaunchedEffect(Unit) {
            // The Unit key runs this once each time this branch enters composition.
            permissionState.launchPermissionRequest()
        }
    }
}


@Composable
fun rememberCameraPermissionRequester(
    onPermissionResult: (isGranted: Boolean, isPermanentlyDenied: Boolean) -> Unit
): () -> Unit {
    val context = LocalContext.current
    var isPermanentDenied by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // Check permanent denial after system callback
        isPermanentDenied = !isGranted && !shouldShowRationale(context)
        onPermissionResult(isGranted, isPermanentDenied)
    }

    // Each call to the returned function starts a new system request.
    return fun() { launcher.launch(Manifest.permission.CAMERA) }
}


fun shouldShowRationale(context: Context): Boolean {
    // The rationale check needs an Activity, so any other context yields false.
    val activity = context as? Activity ?: return false

    return activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
}

fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // The package URI opens the details screen of this app.
        data = Uri.fromParts("package", context.packageName, null)
    }
    context.startActivity(intent)
}
