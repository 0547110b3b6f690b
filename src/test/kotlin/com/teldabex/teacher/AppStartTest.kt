package com.teldabex.teacher

import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun webViewOf(activity: MainActivity): WebView =
        MainActivity::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(activity) as WebView

    @Test
    fun firstRunShowsLaunchScreenWithBridgeAndUrl() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            val webView = webViewOf(activity)
            assertTrue(webView.settings.javaScriptEnabled)
            assertNotNull(shadowOf(webView).getJavascriptInterface("HelperJSBridge"))
            assertEquals("https://app.example", shadowOf(webView).lastLoadedUrl)
        }
        compose.onNodeWithText("晨计").assertExists()
        compose.waitUntil(3000) { compose.onAllNodesWithText("用户协议及隐私保护").fetchSemanticsNodes().isNotEmpty() }
    }
}
