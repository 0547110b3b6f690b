/*
 * Runs the app once to show its state rather than to assert anything. It builds an AppRun, gives
 * the page time, and may call one bridge method found by reflection, then prints what is on screen
 * and writes a PNG of the window with any open dialogs drawn over it.
 */
package com.teldabex.teacher

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.io.File

/**
 * The README's start example: launches MainActivity under Robolectric with the stubs/ server running,
 * plays the page's part (page finished, one optional bridge call), prints the texts on the screen and
 * saves target/screenshots/start.png. Settings: -Dagreed=true, -Dbridge=<method>, -Dbridge.arg=<json>.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer.shared
        println("stand-in server at ${server.baseUrl}")
        // The host's part: the user grants the camera when the page opens it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Only the exact string true agrees; if the property is absent or holds anything else, the
        // run is not agreed.
        run = AppRun(agreed = System.getProperty("agreed") == "true")
        val activity = run.activity
        val webView = run.webView
        idle(1500)
        System.getProperty("bridge")?.takeIf { it.isNotEmpty() }?.let { method ->
            val arg = System.getProperty("bridge.arg")
            val jsb = run.jsb
            // Takes the first public method with that name; first() throws if none matches. A
            // method with no parameters is called without bridge.arg; otherwise arg is passed, and
            // it is null when the property isn't set.
            val m = jsb.javaClass.methods.first { it.name == method }
            println("bridge $method -> " + (if (m.parameterCount == 0) m.invoke(jsb) else m.invoke(jsb, arg)))
            idle(3000)
        }
        println("screen texts:")
        // The unmerged tree exposes every Text node; texts collects a node's own texts, then those
        // of its children, depth-first.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { texts(it) }.forEach { println("  $it") }
        println("page saw: " + shadowOf(webView).lastEvaluatedJavascript)
        screenshot(activity, File("target/screenshots/start.png"))
    }

    private lateinit var run: AppRun

    private fun idle(millis: Long) {
        // Each 100 ms step idles the app and moves the Compose clock by the same 100 ms. For
        // example, 1500 gives 15 steps, and a remainder under 100 is dropped.
        repeat((millis / 100).toInt()) {
            run.idle(100)
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(50)
        }
        compose.waitForIdle()
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    private fun screenshot(activity: MainActivity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // Dialogs have their own windows, which the activity's decor doesn't draw. Each one still
        // showing is painted on top: first a black dim with alpha 255 × dimAmount, then its decor
        // centred in the screen.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            val w = dialog.window ?: return@forEach
            canvas.drawColor(Color.argb((255 * w.attributes.dimAmount).toInt(), 0, 0, 0))
            canvas.save()
            canvas.translate((decor.width - w.decorView.width) / 2f, (decor.height - w.decorView.height) / 2f)
            w.decorView.draw(canvas)
            canvas.restore()
        }
        // Creates the screenshot directory when it is missing.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }
}
