/*
 * Composes the main web screen around a WebView that is created elsewhere and passed in. It hosts
 * the view, lays an error view and a white transition cover over it, and keeps the view model's
 * network state in step with system connectivity callbacks. The bridge-started flows (camera, V2
 * photo upload, upgrade) are composed after the main box, and their results go back to the page
 * through invokeJSBCallback.
 */
package com.teldabex.teacher.ui.screen

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.teldabex.teacher.jsbridge.JsBridgeController
import com.teldabex.teacher.ui.compositions.EdgeSwipeBackGestureV2
import com.teldabex.teacher.ui.compositions.ErrorView
import com.teldabex.teacher.utils.NetworkDetector
import com.teldabex.teacher.utils.NetworkStateHandler
import com.teldabex.teacher.utils.NetworkStateHandler.safeReload
import com.teldabex.teacher.viewmodel.DownloadViewModel
import com.teldabex.teacher.viewmodel.NetworkState
import com.teldabex.teacher.viewmodel.WebViewViewModel
import org.json.JSONObject
import unnamed.CameraViewModel

/**
 * The web screen: MainActivity's WebView under the page's status bar colour, the error view, the
 * edge swipe back, network monitoring, the transition cover and the flows the bridge opens.
 */
@Composable
fun WebScreen(
    jsbInstance: JsBridgeController,
    webView: WebView,
    webViewViewModel: WebViewViewModel,
    cameraViewModel: CameraViewModel,
    downloadViewModel: DownloadViewModel
) {
    val context = LocalContext.current
    val networkState by webViewViewModel.networkState.collectAsState()

    // Keyed on the WebView, so a different view gets a fresh registration after the old callback
    // has been unregistered.
    DisposableEffect(webView) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        // Connectivity callbacks arrive on a system thread, so onChange is posted to the main
        // executor to keep WebView and view-model calls on the main thread.
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val onChange = Runnable {
            // This is read before updateNetworkState so it still holds the earlier state for the
            // comparison below.
            val last = webViewViewModel.networkState.value
            val current = NetworkStateHandler.processNetworkState(NetworkDetector.getCurrentNetworkTypes(context))
            webViewViewModel.updateNetworkState(current)
            // The equality check runs first, so repeated callbacks that leave the state unchanged,
            // such as several capability changes on one network, never reach shouldReloadWebView.
            if (current != last &&
                NetworkStateHandler.shouldReloadWebView(webViewViewModel, webView, current, last)
            ) {
                webView.safeReload(webViewViewModel)
            }
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = mainExecutor.execute(onChange)
            override fun onLost(network: Network) = mainExecutor.execute(onChange)
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                mainExecutor.execute(onChange)
        }
        // registerDefaultNetworkCallback reports the current default network right after
        // registering, so onChange also runs once at the start.
        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    // The box background shows through the WebView's status bar padding, so statusBarColor paints
    // the status bar area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(webViewViewModel.statusBarColor)
    ) {
        // The gesture is enabled from the view model's flag, and the handler checks canGoBack
        // again on the view itself before stepping back.
        EdgeSwipeBackGestureV2(
            onSwipeBack = {
                if (webView.canGoBack()) {
                    webView.goBack()
                    // Refreshes the flag that enables this gesture from the WebView after the step
                    // back.
                    webViewViewModel.updateCanGoBack(webView.canGoBack())
                }
            },
            enabled = webViewViewModel.canGoBack
        ) {
            // AndroidView needs a view with no parent, and this WebView outlives the composition,
            // so the factory first detaches it from any earlier parent.
            AndroidView(
                factory = { webView.apply { (parent as? ViewGroup)?.removeView(this) } },
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
            )
        }

        val errorMessage = webViewViewModel.errorMessage
        // An explicit error message takes priority. With no message, a disconnected state alone
        // still shows the view with the default no-network text, and its retry calls plain reload
        // rather than safeReload.
        if (errorMessage != null || networkState is NetworkState.Disconnected) {
            ErrorView(errorMessage ?: "暂无网络") { webView.reload() }
        }

        // The white cover comes last in the box, so it is drawn over both the page and the error
        // view while the camera view model asks for it.
        if (cameraViewModel.transitionCoverVisible) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
            )
        }
    }

    // The camera key goes back to the page as a JSON string literal made by JSONObject.quote, and
    // success, failure and back all hide the camera.
    SimulateCameraX(
        cameraViewModel = cameraViewModel,
        onSuccess = { key ->
            jsbInstance.invokeJSBCallback("openCamera", JSONObject.quote(key))
            cameraViewModel.updateCameraVisible(false)
        },
        onFailed = { cameraViewModel.updateCameraVisible(false) },
        onBack = { cameraViewModel.updateCameraVisible(false) }
    )
    PhotoUploadV2Flow(jsbInstance, webView, cameraViewModel)
    // Messages from the upgrade flow go to the page's updateApp callback, quoted as JSON strings
    // in the same way.
    SimulateUpgrade(downloadViewModel) { message ->
        jsbInstance.invokeJSBCallback("updateApp", JSONObject.quote(message))
    }
}
