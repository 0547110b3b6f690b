/*
 * Exposes methods that page JavaScript calls through the WebView bridge. Each request becomes a
 * change to download, web view or camera view model state, a SharedPreferences read or write, or a
 * window orientation change. Async requests store the page's callbackId under the method name.
 * When native work finishes, invokeJSBCallback calls that window function with the result and
 * drops the entry, so each method has at most one pending callback. Launched work runs on a
 * main-thread scope with a SupervisorJob, so one failure does not cancel the others. The storage
 * methods run synchronously on the calling bridge thread and return their result directly.
 */
package com.teldabex.teacher.jsbridge

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.compose.ui.graphics.Color
import androidx.core.graphics.toColorInt
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.teldabex.teacher.MainActivity
import com.teldabex.teacher.utils.formatWebColorStr
import com.teldabex.teacher.viewmodel.DownloadViewModel
import com.teldabex.teacher.viewmodel.WebViewViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

import unnamed.CameraViewModel

class JsBridgeController(
    private val context: MainActivity,
    private val webView: WebView,
    private val downloadViewModel: DownloadViewModel,
    private val webViewViewModel: WebViewViewModel,
    private val cameraViewModel: CameraViewModel
) {

    companion object {
        private const val TAG = "JsBridgeController"
        /**
         * Name of the SharedPreferences file behind setStorage, getStorage and clearStorage.
         */
        private const val SHARED_PREFS_KEY = "web_view_storage"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)

    /**
     * The Main dispatcher lets launched bridge calls touch view models and the window, which the
     * bridge's own thread should not do directly.
     */
    private val jsbScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Pending JS callback ids, keyed by bridge method name
    private val callbacks = mutableMapOf<String, String>()

    /**
     * Called by native code when a request finishes; extra is spliced in raw as the JS argument,
     * so it must already be a valid JS expression such as JSON text. With no registered id it only
     * logs, so a result for a method the page never called is dropped.
     */
    fun invokeJSBCallback(methodName: String, extra: String) {
        val callbackId = callbacks[methodName]
        if (callbackId == null) {
            Log.w(TAG, "No callbackId registered for $methodName")
            return
        }

        jsbScope.launch {
            try {
                Log.i(TAG, "Executing callback: $callbackId with data: $extra")
                // quote turns the id into a JS string literal; id cb_1 with extra {"ok":true}
                // gives javascript:window["cb_1"]({"ok":true});
                val jsCode = "javascript:window[${JSONObject.quote(callbackId)}]($extra);"
                webView.evaluateJavascript(jsCode) { result ->
                    Log.d(TAG, "JS callback result: $result")
                }
                // Removed right after queuing the call, so a second result for the same method
                // finds no id until the page calls again.
                callbacks.remove(methodName)
            } catch (e: Exception) {
                Log.e(TAG, "JS callback failed", e)
            }
        }
    }

    /**
     * Only records the callback and shows the camera; the result reaches the page later through
     * invokeJSBCallback("openCamera", ...). A missing callbackId throws before the camera is shown
     * and is only logged.
     */
    @JavascriptInterface
    fun openCamera(jsonString: String) = jsbScope.launch {
        try {
            val json = JSONObject(jsonString)
            val callbackId = json.getString("callbackId")
            callbacks["openCamera"] = callbackId
            Log.d(TAG, "Camera requested with callback: $callbackId")
            cameraViewModel.updateCameraVisible(true)
        } catch (e: Exception) {
            Log.e(TAG, "Open camera failed", e)
        }
    }

    /**
     * Same flow as openCamera but under its own key, so both camera callbacks can be pending at
     * once; rotateScreen is ignored while this camera is visible.
     */
    @JavascriptInterface
    fun openCameraV2(jsonString: String) = jsbScope.launch {
        try {
            val json = JSONObject(jsonString)
            val callbackId = json.getString("callbackId")
            callbacks["openCameraV2"] = callbackId
            Log.d(TAG, "openCameraV2 requested with callback: $callbackId")
            cameraViewModel.updateCameraV2Visible(true)
        } catch (e: Exception) {
            Log.e(TAG, "openCameraV2 failed", e)
        }
    }

    /**
     * Takes no arguments and registers no callback; it only hides the transition cover.
     */
    @JavascriptInterface
    fun notifyPageReady() = jsbScope.launch {
        Log.d(TAG, "notifyPageReady received, hiding transition cover")
        cameraViewModel.hideTransitionCover()
    }

    /**
     * Shows the upgrade UI and prefers a direct downloadUrl; tosKey is used only when downloadUrl
     * is empty. For example, {"callbackId":"c","tosKey":"k"} clears loadDownloadUrl and sets
     * loadTosKey to k.
     */
    @JavascriptInterface
    fun updateApp(jsonString: String) = jsbScope.launch {
        try {
            val json = JSONObject(jsonString)
            val callbackId = json.getString("callbackId")
            callbacks["updateApp"] = callbackId
            // The empty default makes a missing key and an empty string behave alike.
            val downloadUrl = json.optString("downloadUrl", "")
            val tosKey = json.optString("tosKey", "")
            Log.d(TAG, "Updating app with downloadUrl: $downloadUrl, tosKey: $tosKey")
            downloadViewModel.upgradeVisible = true
            // When downloadUrl is set, loadTosKey keeps whatever value it had before.
            if (downloadUrl.isNotEmpty()) {
                downloadViewModel.loadDownloadUrl = downloadUrl
            } else {
                downloadViewModel.loadDownloadUrl = ""
                downloadViewModel.loadTosKey = tosKey
            }
        } catch (e: Exception) {
            Log.e(TAG, "Update app failed", e)
        }
    }

    /**
     * The formatted string must parse with toColorInt; otherwise it throws and the status bar
     * color stays unchanged.
     */
    @JavascriptInterface
    fun setStatusBarColor(jsonString: String) = jsbScope.launch {
        try {
            val json = JSONObject(jsonString)
            val formattedColor = json.getString("color").formatWebColorStr()
            webViewViewModel.updateStatusBarColor(Color(formattedColor.toColorInt()))
            Log.d(TAG, "Status bar color updated to: $formattedColor")
        } catch (e: Exception) {
            Log.e(TAG, "Set status bar color failed", e)
        }
    }

    /**
     * Runs on the bridge thread so JS gets true or false directly; apply writes to disk later, but
     * getStorage sees the new value at once.
     */
    @JavascriptInterface
    fun setStorage(jsonString: String): Boolean {
        return try {
            val json = JSONObject(jsonString)
            val key = json.getString("key")
            val value = json.getString("value")
            sharedPreferences.edit().putString(key, value).apply()
            Log.d(TAG, "Storage set: $key=$value")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Set storage failed", e)
            false
        }
    }

    /**
     * Removes every key in this preferences file, not only one entry.
     */
    @JavascriptInterface
    fun clearStorage(): Boolean {
        return try {
            sharedPreferences.edit().clear().apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Always returns JSON text: a missing key gives {"key":"k","value":""}, so the page cannot
     * tell absent from empty, and bad input gives {}.
     */
    @JavascriptInterface
    fun getStorage(jsonString: String): String {
        return try {
            val json = JSONObject(jsonString)
            val key = json.getString("key")
            val value = sharedPreferences.getString(key, null)
            Log.i(TAG, "getStorage JSB key:$key")
            JSONObject().apply { put("key", key);put("value", value ?: "") }.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "{}"
        }
    }

    /**
     * Does nothing while the V2 camera is shown, and any direction other than exactly "horizontal"
     * means portrait. The orientation is requested first, then the system bars change, and last
     * the page is told so it can adjust its top nav.
     */
    @JavascriptInterface
    fun rotateScreen(jsonString: String) = jsbScope.launch {
        try {
            if (cameraViewModel.cameraV2Visible) {
                Log.d(TAG, "Ignore rotateScreen while openCameraV2 is active")
                return@launch
            }
            val json = JSONObject(jsonString)
            val direction = json.getString("direction")
            val horizontal = direction == "horizontal"
            context.setScreenOrientation(horizontal)
            applyImmersiveForOrientation(horizontal)
            syncTopNavForOrientation(horizontal)
            Log.d(TAG, "Screen rotated to: $direction")
        } catch (e: Exception) {
            Log.e(TAG, "Rotate screen failed", e)
        }
    }

    // Tells the page about the new orientation and the status bar height it should reserve
    private fun syncTopNavForOrientation(isLandscape: Boolean) {
        // Landscape reports 0 because its status bar is hidden; portrait reports the system dimen
        // in physical pixels.
        val statusBarHeightPhysicalPx = if (isLandscape) 0 else getStatusBarHeight(context)
        // Sets window.AppInfo before dispatching the event, so listeners and later readers see the
        // same height.
        val script = """
            (function() {
              window.AppInfo = window.AppInfo || {};
              window.AppInfo.statusBarHeightPhysicalPx = $statusBarHeightPhysicalPx;
              window.dispatchEvent(new CustomEvent('nativeOrientationChanged', {
                detail: {
                  isLandscape: ${isLandscape},
                  hideTopNav: ${isLandscape},
                  statusBarHeightPhysicalPx: $statusBarHeightPhysicalPx
                }
              }));
            })();
        """.trimIndent()

        // No result callback is passed, so nothing confirms the page handled the event.
        webView.evaluateJavascript(script, null)
    }

    /**
     * Looks up the platform status_bar_height dimen by name and returns 0 when that resource is
     * not found.
     */
    private fun getStatusBarHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Content draws edge to edge in both orientations. Landscape hides the status and navigation
     * bars, which a swipe reveals briefly, and portrait shows them again.
     */
    private fun applyImmersiveForOrientation(isLandscape: Boolean) {

        val window = context.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)

        if (isLandscape) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        }
    }
}

/**
 * 设置屏幕方向
 * @param isLandscape true 为横屏，false 为竖屏
 */
fun Activity.setScreenOrientation(isLandscape: Boolean) {
    // Requests fixed landscape or portrait rather than a sensor-driven mode, so turning the device
    // changes nothing until this is called again.
    requestedOrientation = if (isLandscape) {
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    } else {
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
