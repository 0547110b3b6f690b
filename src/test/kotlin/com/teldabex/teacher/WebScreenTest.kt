/*
 * Tests the web screen by calling the WebView client's callbacks, Robolectric's connectivity
 * shadow and the page bridge directly, then reading the web view model, the page script, pixels or
 * the Compose tree. Load errors map their codes to messages, and the first error of a load is
 * kept. A load that never finishes and a lost network also show the error view, and getting the
 * network back reloads the page. The other tests cover the network-state rules, the edge swipe
 * back, the page info script, storage through the bridge, the status bar colour, colour strings
 * and rotation.
 */
package com.teldabex.teacher

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.provider.Settings
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performMouseInput
import com.teldabex.teacher.enums.NetworkType
import com.teldabex.teacher.utils.NetworkStateHandler
import com.teldabex.teacher.utils.formatWebColorStr
import com.teldabex.teacher.viewmodel.NetworkState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The description is desc plus the code, so the generic message can be checked against it.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "desc$code"
    }

    /**
     * Only isForMainFrame varies; errors on requests that are not for the main frame must not show
     * the error view.
     */
    private fun request(forMainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://app.example")
        override fun isForMainFrame() = forMainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    private val mainFrame = request(forMainFrame = true)

    /**
     * Plays one failed load in the order the WebView calls its client: start, error, finish. The
     * error has to survive onPageFinished.
     */
    private fun loadFails(run: AppRun, code: Int) {
        run.webView.webViewClient.onPageStarted(run.webView, run.webView.url, null)
        run.webView.webViewClient.onReceivedError(run.webView, mainFrame, error(code))
        run.webView.webViewClient.onPageFinished(run.webView, run.webView.url)
        compose.waitForIdle()
    }

    @Test
    fun loadErrorsTimeoutAndNetworkLossShowErrorViewWhoseRefreshReloads() {
        val run = AppRun(agreed = true)
        loadFails(run, WebViewClient.ERROR_HOST_LOOKUP)
        compose.onNodeWithText("域名解析失败，请检查网络").assertExists()
        compose.onNodeWithText("刷新").performClick()
        // The refresh button reloads the web view exactly once.
        assertEquals(1, shadowOf(run.webView).reloadInvocations)

        // Each code has its message; a second error in the same load keeps the first.
        loadFails(run, WebViewClient.ERROR_TIMEOUT)
        assertEquals("连接服务器超时", run.webViewVm.errorMessage)
        loadFails(run, WebViewClient.ERROR_CONNECT)
        run.webView.webViewClient.onReceivedError(run.webView, mainFrame, error(WebViewClient.ERROR_TIMEOUT))
        assertEquals("无法连接到服务器", run.webViewVm.errorMessage)
        loadFails(run, WebViewClient.ERROR_BAD_URL)
        // A code without its own message falls back to a fixed prefix plus the error's
        // description.
        assertEquals("加载失败: desc${WebViewClient.ERROR_BAD_URL}", run.webViewVm.errorMessage)
        // A failing image or script leaves the page loading, with no error.
        run.webView.webViewClient.onPageStarted(run.webView, run.webView.url, null)
        run.webView.webViewClient.onReceivedError(run.webView, request(forMainFrame = false), error(WebViewClient.ERROR_CONNECT))
        assertNull(run.webViewVm.errorMessage)
        assertTrue(run.webViewVm.isLoading)

        run.webView.webViewClient.onPageStarted(run.webView, run.webView.url, null)
        // A load that started but never finished, after 15_050 ms of app time, shows the timeout
        // message.
        run.idle(15_050)
        compose.onNodeWithText("加载超时，请检查网络").assertExists()
        // A new load that finishes clears the error again.
        run.webView.webViewClient.onPageStarted(run.webView, run.webView.url, null)
        run.webView.webViewClient.onPageFinished(run.webView, run.webView.url)
        assertNull(run.webViewVm.errorMessage)

        val manager = run.context.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetwork!!
        val info = manager.activeNetworkInfo
        // Clearing the active network info and calling onLost on every registered callback plays a
        // lost connection.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        run.idle(50)
        compose.onNodeWithText("暂无网络").assertExists()
        connectivity.setActiveNetworkInfo(info)
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        run.idle(50)
        // Getting the network back reloads a second time; the first reload was the refresh button.
        assertEquals(2, shadowOf(run.webView).reloadInvocations)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("暂无网络").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun networkTypesDecideTheStateAndWhetherThePageReloads() {
        // A VPN alone and no network both count as disconnected. Mobile with Wi-Fi gives Wi-Fi,
        // and isDebug = true turns even Wi-Fi into disconnected.
        assertEquals(NetworkState.Disconnected, NetworkStateHandler.processNetworkState(listOf(NetworkType.VPN)))
        assertEquals(NetworkState.Disconnected, NetworkStateHandler.processNetworkState(emptyList()))
        assertEquals(NetworkState.Connected.Wifi,
            NetworkStateHandler.processNetworkState(listOf(NetworkType.MOBILE, NetworkType.WIFI)))
        assertEquals(NetworkState.Disconnected,
            NetworkStateHandler.processNetworkState(listOf(NetworkType.WIFI), isDebug = true))

        val run = AppRun(agreed = true)
        val wifi = NetworkState.Connected.Wifi
        val mobile = NetworkState.Connected.Mobile
        // From one connection to another: reloaded only when the page shows nothing and isn't loading.
        assertTrue(NetworkStateHandler.shouldReloadWebView(run.webViewVm, run.webView, mobile, wifi))
        run.webView.webViewClient.onPageStarted(run.webView, run.webView.url, null)
        // onPageStarted puts the page into loading, so the same change no longer reloads.
        assertFalse(NetworkStateHandler.shouldReloadWebView(run.webViewVm, run.webView, mobile, wifi))
        // A null fourth argument never reloads, while Disconnected as the fourth reloads even
        // though the page is loading.
        assertFalse(NetworkStateHandler.shouldReloadWebView(run.webViewVm, run.webView, wifi, null))
        assertTrue(NetworkStateHandler.shouldReloadWebView(run.webViewVm, run.webView, wifi, NetworkState.Disconnected))
    }

    @Test
    fun edgeSwipeGoesBackInThePage() {
        val run = AppRun(agreed = true)
        // Going back is possible only when the web view reports that it can go back.
        shadowOf(run.webView).setCanGoBack(true)
        run.webView.webViewClient.onPageFinished(run.webView, run.webView.url)
        compose.waitForIdle()
        // Dragged with a mouse: Robolectric's touch slop (16 px) is wider than the 15dp edge where
        // the gesture starts, a phone's (8dp) is not; the mouse's slop is a fraction of it.
        fun drag(vararg moves: Float) {
            compose.onRoot().performMouseInput {
                moveTo(Offset(1f, centerY))
                press()
                // Each value is a fraction of the root's width, moved in 20 equal steps; 0.8 drags
                // 80% across.
                moves.forEach { move -> repeat(20) { moveBy(Offset(width * move / 20, 0f)) } }
                release()
            }
            // Advances the Compose clock a second so that anything timed after the release has run
            // before the checks.
            compose.mainClock.advanceTimeBy(1000)
            compose.waitForIdle()
        }
        drag(0.8f)
        assertEquals(1, shadowOf(run.webView).goBackInvocations)
        // The page comes back into place once it went back.
        fun pageX() = IntArray(2).also { run.webView.getLocationInWindow(it) }[0]
        assertEquals(0, pageX())
        // Dragged back towards the edge before release: no back.
        drag(0.8f, -0.7f)
        assertEquals(1, shadowOf(run.webView).goBackInvocations)
        // With frames drawn between moves, the page keeps up with the finger.
        compose.onRoot().performMouseInput { moveTo(Offset(1f, centerY)); press() }
        repeat(5) {
            compose.onRoot().performMouseInput { moveBy(Offset(10f, 0f)) }
            compose.mainClock.advanceTimeBy(16)
        }
        // Five 10 px moves, each followed by a 16 ms frame, leave the page 50 px to the right.
        assertEquals(50, pageX())
        compose.onRoot().performMouseInput { release() }
    }

    @Test
    fun pageInfoCarriesVersionAndDeviceIdOnlyAfterAgreement() {
        // ANDROID_ID is set before any AppRun is built so that the page info can read it.
        Settings.Secure.putString(
            androidx.test.core.app.ApplicationProvider.getApplicationContext<Context>().contentResolver,
            Settings.Secure.ANDROID_ID, "a1b2c3"
        )
        val first = AppRun(agreed = false)
        assertTrue(first.pageScript!!.contains("version: \"1.2.0\""))
        // Before agreement, deviceId is empty even though ANDROID_ID is set.
        assertTrue(first.pageScript!!.contains("deviceId: \"\""))
        assertTrue(first.pageScript!!.contains("os: \"android\""))
        val agreed = AppRun(agreed = true)
        assertTrue(agreed.pageScript!!.contains("deviceId: \"a1b2c3\""))
    }

    @Test
    fun pageStorageRoundTripsAndRejectsBadJson() {
        val jsb = AppRun(agreed = true).jsb
        assertTrue(jsb.setStorage("""{"key":"token","value":"t-1"}"""))
        assertEquals("""{"key":"token","value":"t-1"}""", jsb.getStorage("""{"key":"token"}"""))
        assertTrue(jsb.clearStorage())
        // After clearing, the key comes back with an empty value rather than being left out.
        assertEquals("""{"key":"token","value":""}""", jsb.getStorage("""{"key":"token"}"""))
        assertFalse(jsb.setStorage("not json"))
        // A missing value is refused just like text that isn't JSON.
        assertFalse(jsb.setStorage("""{"key":"k"}"""))
        // A request that doesn't parse gets an empty JSON object.
        assertEquals("{}", jsb.getStorage("{"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun statusBarColourShowsBehindTheStatusBar() {
        val run = AppRun(agreed = true)
        fun topPixel(): Int {
            compose.waitForIdle()
            val decor = run.activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // Row 2 in the middle lies under the status bar, so its colour is the one the page
            // set.
            return bitmap.getPixel(decor.width / 2, 2)
        }
        run.jsb.setStatusBarColor("""{"color":"#1E90FF"}""")
        run.idle(50)
        assertEquals(0xFF1E90FF.toInt(), topPixel())
        run.jsb.setStatusBarColor("""{"color":"#fff"}""")
        run.idle(50)
        assertEquals(0xFFFFFFFF.toInt(), topPixel())
        // A 5-digit colour is rejected and the previous white stays.
        run.jsb.setStatusBarColor("""{"color":"#12345"}""")
        run.idle(50)
        assertEquals(0xFFFFFFFF.toInt(), topPixel())
    }

    @Test
    fun webColoursBecomeAndroidColours() {
        assertEquals("#1E90FF", "#1E90FF".formatWebColorStr())
        // Three digits each double. Eight digits move the alpha from the end, the CSS order, to
        // the front, the Android order. Four digits do both: #1a28 gives #8811aa22.
        assertEquals("#ffffff", "#fff".formatWebColorStr())
        assertEquals("#801E90FF", "#1E90FF80".formatWebColorStr())
        assertEquals("#8811aa22", "#1a28".formatWebColorStr())
    }

    @Test
    fun rotateSetsOrientationAndTellsThePageUnlessTheV2CameraIsOpen() {
        val run = AppRun(agreed = true)
        run.jsb.rotateScreen("""{"direction":"horizontal"}""")
        run.idle(50)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, run.activity.requestedOrientation)
        assertTrue(run.pageScript!!.contains("nativeOrientationChanged"))
        assertTrue(run.pageScript!!.contains("isLandscape: true"))
        run.jsb.rotateScreen("""{"direction":"vertical"}""")
        run.idle(50)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.activity.requestedOrientation)
        assertTrue(run.pageScript!!.contains("isLandscape: false"))

        // While the V2 camera is open, a rotate request keeps portrait and the page is still told
        // isLandscape: false.
        run.jsb.openCameraV2("""{"callbackId":"cb"}""")
        run.idle(50)
        run.jsb.rotateScreen("""{"direction":"horizontal"}""")
        run.idle(50)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.activity.requestedOrientation)
        assertTrue(run.pageScript!!.contains("isLandscape: false"))
    }
}
