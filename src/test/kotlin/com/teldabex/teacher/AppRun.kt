package com.teldabex.teacher

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.teldabex.teacher.jsbridge.JsBridgeController
import com.teldabex.teacher.viewmodel.DownloadViewModel
import com.teldabex.teacher.viewmodel.WebViewViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.CameraViewModel
import java.time.Duration

/**
 * MainActivity as the tests start it: created, the page's load played (the splash stays while the
 * page loads, so the run delivers page-started / page-finished as the WebView would), then shown.
 */
class AppRun(agreed: Boolean, finishPage: Boolean = true) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity

    init {
        if (agreed) {
            context.getSharedPreferences(MainActivity.UserSharedPreferencesKey, Context.MODE_PRIVATE)
                .edit().putBoolean(MainActivity.UserAgreeKey, true).commit()
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        activity = controller.get()
        if (finishPage) {
            webView.webViewClient.onPageStarted(webView, webView.url, null)
            webView.webViewClient.onPageFinished(webView, webView.url)
        }
        controller.start().postCreate(null).resume().visible()
    }

    val webView: WebView get() = field("webView") as WebView
    val jsb: JsBridgeController get() = field("jsbInstance") as JsBridgeController
    val webViewVm get() = ViewModelProvider(activity)[WebViewViewModel::class.java]
    val cameraVm get() = ViewModelProvider(activity)[CameraViewModel::class.java]
    val downloadVm get() = ViewModelProvider(activity)[DownloadViewModel::class.java]

    /** The last script the app handed to the page. */
    val pageScript: String? get() = shadowOf(webView).lastEvaluatedJavascript

    private fun field(name: String): Any? =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /** Moves the main looper's clock on (real time passes too, for work on other threads). */
    fun idle(millis: Long) {
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** CameraX is one per process: a camera test ends by shutting it down. */
    fun shutCamera() {
        val done = ProcessCameraProvider.getInstance(context).get().shutdownAsync()
        waitFor(60_000) { done.isDone }
    }

    /** Idles until the condition holds, at most timeoutMillis of looper time. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        var left = timeoutMillis
        while (!condition() && left > 0) {
            idle(50)
            left -= 50
        }
        return condition()
    }
}
