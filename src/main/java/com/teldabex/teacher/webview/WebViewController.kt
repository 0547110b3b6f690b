/*
 * Mirrors each WebView page load into WebViewViewModel and, once a page finishes, injects a
 * window.AppInfo object carrying the OS, app version, device id and status bar height.
 * onPageStarted clears the errorHandled flag and starts loading. The first main-frame error ends
 * loading with a readable message and sets the flag, so onPageFinished does not end it a second
 * time. The device id is cached for 30 minutes and is read only when a consent flag stored in
 * shared preferences is true. A navigation-bar height helper is also offered to callers that hold
 * an Activity.
 */
package com.teldabex.teacher.webview

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.http.SslError
import android.provider.Settings
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.teldabex.teacher.MainActivity
import com.teldabex.teacher.viewmodel.WebViewViewModel
import java.util.UUID

/**
 * WebViewController
 * 说明：继承自 WebViewClient，负责 WebView 的页面生命周期处理。
 * - onPageStarted/onPageFinished/onReceivedError：驱动 `WebViewViewModel` 的加载状态
 * - 注入 `AppInfo`：向页面注入设备/版本/状态栏高度等信息
 * - 设备信息缓存：减少重复调用并降低敏感 API 调用频率
 */
class WebViewController(
    private val webViewViewModel: WebViewViewModel,
    private val onPageFinishedHook: ((WebView, String?) -> Unit)? = null
) : WebViewClient() {
    /**
     * Set by the first main-frame error and cleared in onPageStarted; while it is true,
     * onPageFinished skips the plain finishLoading call so the error message stays in the view
     * model.
     */
    private var errorHandled: Boolean = false
    // 缓存deviceId，避免频繁调用getDeviceId()
    private var cachedDeviceId: String? = null
    /**
     * Epoch milliseconds of the last real device id read; together with a null cache it forces the
     * first call to fetch.
     */
    private var lastDeviceIdCheckTime: Long = 0L
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private val DEVICE_ID_CACHE_DURATION = 30 * 60 * 1000L // 30分钟缓存

    /**
     * 资源加载出错时被调用，加载状态只结束一次。
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError
    ) {
        // 避免循环调用
        if (!errorHandled && request?.isForMainFrame == true) {
            // Only the first main-frame error of a load reaches finishLoading. Sub-resource errors
            // and later errors on the same page are only logged.
            errorHandled = true
            // A timeout gives "连接服务器超时"; codes without their own case fall back to the error's
            // description.
            val errorMsg = parseWebError(error)
            webViewViewModel.finishLoading(errorMsg)
        }
        // Runs for every error, including sub-resource errors and errors after the first one.
        Log.d(TAG, "onReceivedError: ${error.description}")
        super.onReceivedError(view, request, error)
    }

    /**
     * 加载资源的回调，可在控制台观察请求资源
     */
    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        Log.d(TAG,"onLoadResource URL: $url")
    }

    /**
     * 收到 HTTP 错误（status >= 400）。
     */
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        val path = request?.url?.path
        Log.d(TAG, "onReceivedHttpError: request,${path};errorResponse,${errorResponse}")
        super.onReceivedHttpError(view, request, errorResponse)
    }

    /**
     * 当接收到 SSL 证书错误时的处理。
     * 默认情况下，WebView 会取消加载。
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val url = error?.url
        Log.d(TAG, "onReceivedSslError:handler,${handler};error,${url}")
        super.onReceivedSslError(view, handler, error)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        Log.d(TAG, "[PAGE_LOAD]onPageCommitVisible:url,${url}")
        super.onPageCommitVisible(view, url)
    }

    /**
     * 页面开始加载回调。
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d(TAG, "[PAGE_LOAD]onPageStarted:url,${url}")
        super.onPageStarted(view, url, favicon)
        // The flag is reset before startLoading so that a new navigation can report its own first
        // error.
        this.errorHandled = false
        webViewViewModel.startLoading()
        view?.let {
            // canGoBack is refreshed at start, at finish and on URL override, so back navigation
            // follows redirects and history changes.
            webViewViewModel.updateCanGoBack(it.canGoBack())
        }
    }

    /**
     * 页面加载完成回调。
     * 在此注入 `AppInfo` 到页面，并调用可选钩子。
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        Log.d(TAG, "[PAGE_LOAD]onPageFinished:url,${url}")
        super.onPageFinished(view, url)
        // Example: a main-frame timeout sets errorHandled and calls finishLoading("连接服务器超时"); this
        // later callback then skips finishLoading but still refreshes canGoBack and injects
        // AppInfo.
        if (!errorHandled) {
            webViewViewModel.finishLoading()
        }
        view?.let {
            webViewViewModel.updateCanGoBack(it.canGoBack())
        }

        // 注入应用信息到 window 对象
        val appVersion = getAppVersion(view!!.context)
        Log.i(TAG, "App Version: $appVersion")
        
        // 使用缓存的deviceId，避免频繁调用getDeviceId()
        val deviceId = getCachedDeviceId(view.context)
        
        // Physical pixels taken from a system dimension resource, or 0 in landscape or when that
        // resource cannot be found.
        val statusBarHeight = getInitialStatusBarHeightByOrientation(view.context)
        Log.i(TAG, "statusBarHeight: $statusBarHeight")

        // The values are placed straight into a JS object literal: deviceId is "" without consent,
        // and version is "Unknown" when the package cannot be found.
        val appInfoJS = """
            window.AppInfo = {
                os: "android",
                version: "$appVersion",
                deviceId: "$deviceId",
                statusBarHeightPhysicalPx: $statusBarHeight
            };
        """.trimIndent()
        // A null callback discards the script's result.
        view.evaluateJavascript(appInfoJS, null)

        // 给调用方一个在页面完成时再注入 JS 的可选钩子.
        try {
            // The hook runs after the AppInfo script has been queued; its exceptions are logged
            // and swallowed, so a failing hook does not affect load state.
            onPageFinishedHook?.invoke(view, url)
        } catch (e: Exception) {
            Log.w(TAG, "onPageFinishedHook failed", e)
        }
    }

    /**
     * 在导航前拦截 URL 加载的回调。
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.d(TAG, "[PAGE_LOAD]shouldOverrideUrlLoading:url,${url}}")
        view?.let {
            webViewViewModel.updateCanGoBack(it.canGoBack())
        }
        // The base implementation returns false, so the WebView keeps handling the navigation
        // itself.
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * 在服务端返回响应之前，访问资源时均会被调用
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // No interception: every request goes through to the network unchanged.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * 返回缓存的设备ID，缓存过期后重新获取
     */
    private fun getCachedDeviceId(context: Context): String {
        val currentTime = System.currentTimeMillis()
        // Fetched at t = 0: a call at 29 minutes returns the cache, and one at 30 minutes reads
        // again. An empty id is non-null, so a consent given later shows up only after the window
        // expires.
        if (cachedDeviceId == null || (currentTime - lastDeviceIdCheckTime) >= DEVICE_ID_CACHE_DURATION) {
            cachedDeviceId = getDeviceId(context)
            lastDeviceIdCheckTime = currentTime
            Log.d(TAG, "获取新的deviceId并缓存")
            return cachedDeviceId!!
        } else {
            Log.d(TAG, "返回缓存的deviceId，避免频繁获取")
            return cachedDeviceId!!
        }
    }
    
    private fun getDeviceId(context: Context): String {
        // 严格检查用户隐私同意状态
        Log.d("COMPLIANCE_TEST", "getDeviceId called - checking user consent")
        // A missing consent key reads as false, which gives an empty id.
        val prefs = context.getSharedPreferences(MainActivity.UserSharedPreferencesKey, Context.MODE_PRIVATE)
        val hasAgreed = prefs.getBoolean(MainActivity.UserAgreeKey, false)
        Log.d("COMPLIANCE_TEST", "User consent status: $hasAgreed")
        
        if (!hasAgreed) {
            Log.d("COMPLIANCE_TEST", "User not agreed, returning empty deviceId")
            return ""
        }
        
        return try {
            // Settings.Secure.ANDROID_ID; a null result or any exception becomes "".
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            Log.d("COMPLIANCE_TEST", "DeviceId obtained: ${if (androidId.isNullOrEmpty()) "empty" else "***"}")
            androidId ?: ""
        } catch (e: Exception) {
            Log.e("COMPLIANCE_TEST", "Failed to get device id: ${e.message}")
            ""
        }
    }
    
    private fun getAppVersion(context: Context): String {
        return try {
            // Flag 0 requests only the basic package info; a null versionName becomes the text
            // "null" through the string template.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            "${packageInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown"
        }
    }
    
    /**
     * A UUID is generated on the first call and stored under "unique_id" in "app_prefs"; later
     * calls return the stored value.
     */
    private fun getOrCreateUniqueId(context: Context): String {
        val sharedPrefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        var uniqueId = sharedPrefs.getString("unique_id", null)
        
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString()
            sharedPrefs.edit().putString("unique_id", uniqueId).apply()
        }
        
        return uniqueId
    }
    
    /**
     * 根据屏幕方向获取初始状态栏高度（合规版本）
     * 不调用WindowInsets API，避免隐私违规
     */
    private fun getInitialStatusBarHeightByOrientation(context: Context): Int {
        val orientation = context.resources.configuration.orientation
        
        // In landscape the height is reported as 0 without reading any resource.
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏时状态栏通常隐藏
            0
        } else {
            // 竖屏时从系统资源获取状态栏高度（不调用WindowInsets API）
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            // getIdentifier returns 0 when the resource does not exist, which maps to a height of
            // 0.
            if (resourceId > 0) {
                context.resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
        }
    }
    
    /**
     * 获取底部导航栏高度
     * 使用 WindowInsets API 读取导航栏底部 inset
     */
    fun getNavigationBarHeight(activity: Activity): Int {
        // The insets are null while the decor view is not attached to a window, and the method
        // then returns 0.
        val windowInsets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        if (windowInsets != null) {
            val navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Bottom navigation-bar inset in pixels.
            return navigationBars?.bottom ?: 0
        }
        return 0
    }
    
    /**
     * 解析 Web 资源错误信息。
     * 根据 errorCode 返回对应的中文错误描述。
     *
     * @param webError WebResourceError 对象
     * @return 解析后的错误描述字符串
     */
    private fun parseWebError(webError: WebResourceError?): String {
        // A null error gives a null code, so the else branch produces "加载失败: null".
        return when (val errorCode = webError?.errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP -> "域名解析失败，请检查网络"
            WebViewClient.ERROR_TIMEOUT -> "连接服务器超时"
            WebViewClient.ERROR_CONNECT -> "无法连接到服务器"
            else -> "加载失败: ${webError?.description}"
        }
    }
    
    companion object {
        private const val TAG = "WebViewController"
    }
}
