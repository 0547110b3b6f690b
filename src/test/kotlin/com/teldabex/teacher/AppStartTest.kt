/*
 * Starts MainActivity through AppRun and checks the launch path. It covers the WebView set up with
 * the bridge and start URL, the route chosen by the stored agreement flag, the agreement dialog's
 * link and accept button, and the back key. Navigation is read from the activity's private
 * NavHostController by reflection, and agreement from the same shared preferences AppRun writes.
 * The Compose rule is empty, so it attaches to whatever content the activity sets.
 */
package com.teldabex.teacher

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.navigation.NavHostController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The controller is a private field, hence reflection; the result is null until the graph has
     * a destination.
     */
    private fun route(run: AppRun): String? {
        val nav = MainActivity::class.java.getDeclaredField("navHostController")
            .apply { isAccessible = true }.get(run.activity) as NavHostController
        return nav.currentDestination?.route
    }

    /**
     * A missing key reads as false, which counts as not agreed.
     */
    private fun hasAgreed(run: AppRun) = run.context
        .getSharedPreferences(MainActivity.UserSharedPreferencesKey, Context.MODE_PRIVATE)
        .getBoolean(MainActivity.UserAgreeKey, false)

    @Test
    fun appStartsWithBridgeAndUrlAndRouteByAgreement() {
        // Without agreement the WebView is still configured and loaded, but the app stays on the
        // launch route.
        val first = AppRun(agreed = false)
        assertTrue(first.webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(first.webView).getJavascriptInterface("HelperJSBridge"))
        assertEquals("https://app.example", shadowOf(first.webView).lastLoadedUrl)
        compose.onNodeWithText("晨计").assertExists()
        assertEquals(MainActivity.ROUTE_LAUNCH, route(first))
        // The first activity is torn down before a second AppRun starts a fresh one in the same
        // test.
        first.controller.pause().stop().destroy()

        val agreed = AppRun(agreed = true)
        compose.waitForIdle()
        assertEquals(MainActivity.ROUTE_WEB, route(agreed))
        // The WebView's context is the activity, and the view is in the window once the web route
        // has composed.
        assertEquals(agreed.activity, agreed.webView.context)
        assertTrue(agreed.webView.isAttachedToWindow)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, to tap the link's characters
    fun agreementDialogLinksToProtocolAndAgreeOpensWebScreenForGood() {
        val run = AppRun(agreed = false)
        compose.waitUntil(3000) { compose.onAllNodesWithText("用户协议及隐私保护").fetchSemanticsNodes().isNotEmpty() }
        // Advances the main looper 200 ms so work the dialog posted runs before the next
        // waitForIdle.
        run.idle(200)
        compose.waitForIdle()

        // A tap on 《隐私政策》 opens the viewer; its back button closes it.
        val link = compose.onNode(hasText("《隐私政策》", substring = true), useUnmergedTree = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout, which gives character
        // positions inside the link node.
        link.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // Takes the box of the third character of 《隐私政策》 (index plus 2), inside the link rather
        // than on its bracket.
        val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf("《隐私政策》") + 2)
        link.performTouchInput { click(box.center) }
        compose.onNodeWithText("隐私政策").assertExists()
        // The viewer's back button is found as the topmost clickable node, and its OnClick action
        // is called directly.
        compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .minByOrNull { it.boundsInRoot.top }!!.config[SemanticsActions.OnClick].action!!()
        compose.waitForIdle()
        // Zero nodes with that title means the viewer has closed.
        assertEquals(0, compose.onAllNodesWithText("隐私政策").fetchSemanticsNodes().size)

        compose.onNodeWithText("同意").performClick()
        compose.waitForIdle()
        // Accepting both stores the flag and moves to the web route.
        assertTrue(hasAgreed(run))
        assertEquals(MainActivity.ROUTE_WEB, route(run))
        // No way back to the launch screen: back leaves the app.
        run.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(run.activity.isFinishing)
    }

    @Test
    fun backKeyGoesBackInThePageWhileItCanElseFinishes() {
        val run = AppRun(agreed = true)
        // The shadow's canGoBack drives the back key. When true, back makes one goBack and the
        // activity stays; when false, the goBack count stays at 1 and the activity finishes.
        shadowOf(run.webView).setCanGoBack(true)
        run.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(run.webView).goBackInvocations)
        assertFalse(run.activity.isFinishing)

        shadowOf(run.webView).setCanGoBack(false)
        run.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(run.webView).goBackInvocations)
        assertTrue(run.activity.isFinishing)
    }
}
