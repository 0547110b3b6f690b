/*
 * Runs the whole app as one activity that hosts a single long-lived WebView. onCreate builds the
 * WebView, attaches a JavaScript bridge to it, starts loading the configured domain, and only then
 * sets Compose content. The navigation graph starts on a launch screen or on the web screen,
 * depending on a stored agreement flag. The same WebView, bridge and three view models are handed
 * to the web screen. Back presses walk the WebView history before closing the activity.
 */
package com.teldabex.teacher

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.teldabex.teacher.jsbridge.JsBridgeController
import com.teldabex.teacher.ui.screen.WebScreen
import com.teldabex.teacher.ui.theme.TeacherTheme
import com.teldabex.teacher.viewmodel.DownloadViewModel
import com.teldabex.teacher.viewmodel.WebViewViewModel
import com.teldabex.teacher.webview.WebViewController
import dagger.hilt.android.AndroidEntryPoint
import unnamed.CameraViewModel
import unnamed.LaunchScreen

@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    companion object {
        const val ROUTE_LAUNCH = "launch"
        const val ROUTE_WEB = "web"
        /**
         * Name of the preferences file and the key inside it that are read at startup to choose
         * the first route.
         */
        const val UserSharedPreferencesKey = "user_prefs"
        const val UserAgreeKey = "has_agreed"
        const val PACKAGE_NAME = "com.teldabex.teacher"
        const val APK_NAME = "teacher.apk"
        val LAYOUT_PARAMS = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private val webViewVm: WebViewViewModel by viewModels()
    private val downloadVm: DownloadViewModel by viewModels()
    private val cameraVm: CameraViewModel by viewModels()

    private var navHostController: NavHostController? = null
    private var webView: WebView? = null
    private var jsbInstance: JsBridgeController? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Install SplashScreen and keep showing it until WebView indicates it's time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The system splash stays up while webViewVm.isLoading is true, and this condition is
            // checked before each frame.
            installSplashScreen().setKeepOnScreenCondition {
                webViewVm.isLoading
            }
        } else {
            // Versions before S have no splash API, so the window background shows the splash
            // image instead.
            window.setBackgroundDrawableResource(R.drawable.splash_img)
        }
        super.onCreate(savedInstanceState)
        
        // Must run before setContent, because the web route dereferences webView and jsbInstance
        // with !!.
        initWebView(downloadVm, webViewVm, cameraVm)
        setupBackPressedCallback()
        
        // Loading starts before any UI is composed, so the page can load while the splash or
        // launch screen is visible.
        webView?.loadUrl(BuildConfig.DOMAIN)
        
        setContent {
            TeacherTheme {
                this@MainActivity.enableEdgeToEdge()

                val context = LocalContext.current
                val sharedPreferences = remember {
                    context.getSharedPreferences(UserSharedPreferencesKey, Context.MODE_PRIVATE)
                }

                // Remembered against sharedPreferences, so the flag is read once: a missing or
                // false flag gives ROUTE_LAUNCH, and true gives ROUTE_WEB.
                val startDestination = remember(sharedPreferences) {
                    if (!sharedPreferences.getBoolean(UserAgreeKey, false))
                        ROUTE_LAUNCH
                    else
                        ROUTE_WEB
                }

                // The field is reassigned whenever this block recomposes, and both NavHost and
                // LaunchScreen read it through !!.
                navHostController = rememberNavController()
                NavHost(
                    navController = navHostController!!,
                    startDestination = startDestination,
                    enterTransition = { EnterTransition.None },
                    exitTransition = { ExitTransition.None }
                ) {
                    composable(ROUTE_LAUNCH) {
                        LaunchScreen(navHostController!!)
                    }
                    composable(ROUTE_WEB) {
                        WebScreen(
                            jsbInstance!!,
                            webView!!,
                            webViewVm,
                            cameraVm,
                            downloadVm
                        )
                    }
                }
            }
        }
    }

    private fun initWebView(
        downloadViewModel: DownloadViewModel,
        webViewViewModel: WebViewViewModel,
        cameraViewModel: CameraViewModel
    ) {
        // Remote inspection of page contents is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        webView = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            // Page lifecycle events go to webViewVm, which is what clears the isLoading flag the
            // splash waits on.
            webViewClient = WebViewController(webViewVm, null)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        // The bridge receives this same WebView instance and the activity's view models, so it
        // shares state with the web screen.
        jsbInstance = JsBridgeController(
            this,
            this.webView!!,
            downloadViewModel,
            webViewViewModel,
            cameraViewModel
        )
        // Page scripts see the bridge as HelperJSBridge. It is registered before loadUrl, so it is
        // available on the first page.
        webView!!.addJavascriptInterface(jsbInstance!!, "HelperJSBridge")
    }

    override fun onDestroy() {
        webView?.let {
            // Loading is stopped before destroy, and the field is cleared so that the back
            // callback afterwards does nothing.
            it.stopLoading()
            it.destroy()
            webView = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun setupBackPressedCallback() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With no WebView, the press is still consumed and nothing happens.
                webView?.let {
                    if (it.canGoBack()) {
                        it.goBack()
                        // History state is re-read after navigating so that the UI tracking
                        // canGoBack stays in step.
                        webViewVm.updateCanGoBack(it.canGoBack())
                    } else {
                        finish()
                    }
                }
            }
        })
    }
}
