/*
 * Drives the first camera flow through the page bridge under Robolectric, with the shared
 * StubServer acting as object storage. Each test calls start to set the camera permission and
 * build an AppRun, and then openCamera asks the bridge for the camera with callback id cb1. The
 * helper until pumps the app's looper and Compose together while it waits on a condition. The
 * success test pulls the object key out of the script the page received and compares the stored
 * bytes with the one JPEG left on disk. The other tests stop the server or feed in a refused
 * permission, then check the screens shown and that cb1 is never called back.
 */
package com.teldabex.teacher

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/** Bridge openCamera -> permission, preview, shutter, TOS upload, key to the page's callback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoUploadV1Test {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StubServer.shared
    private lateinit var run: AppRun
    /**
     * Matches the shutter: an enabled clickable node that is not the back button. The shutter
     * stays disabled until the camera is bound, and openAndShoot relies on that to know when to
     * press.
     */
    private val shutter = hasClickAction() and isEnabled() and !hasContentDescription("返回")

    private fun start(grant: Boolean) {
        // The grant must happen before AppRun is built so the app already holds CAMERA. Without it
        // the app has to ask, and openAndDeny answers that request.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = AppRun(agreed = true)
    }

    private fun openCamera() = run.jsb.openCamera("{\"callbackId\":\"cb1\"}")

    /** Opens the camera and waits until it is bound (the shutter turns enabled), then presses it. */
    private fun openAndShoot() {
        openCamera()
        assertTrue(until { compose.onAllNodes(shutter).fetchSemanticsNodes().isNotEmpty() })
        assertTrue(shown("拍题上传"))
        compose.onNode(shutter).performClick()
    }

    /** Moves the looper and lets Compose recompose (the rule drives its frame clock) until cond holds, 20 s at most. */
    private fun until(cond: () -> Boolean): Boolean {
        val end = System.nanoTime() + 20_000_000_000
        while (System.nanoTime() < end) {
            run.idle(50)
            compose.waitForIdle()
            if (cond()) return true
        }
        return false
    }

    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Counts as closed only when the view model hides the camera and the camera screen's title
     * text has left the tree.
     */
    private fun closed() = until { !run.cameraVm.cameraVisible && !shown("拍题上传") }

    /**
     * Every test calls start first, so the lateinit run is set when this runs.
     */
    @After
    fun shutdownCamera() = run.shutCamera()

    @Test
    fun shutterUploadsPhotoAndCallsBackWithKey() {
        start(grant = true)
        openAndShoot()
        assertTrue(until { run.pageScript.orEmpty().contains("cb1") })
        // The argument is a JS string literal (JSONObject.quote writes "/" as "\/").
        val arg = Regex("""javascript:window\["cb1"]\((".*")\);""").matchEntire(run.pageScript!!)!!.groupValues[1]
        val key = JSONArray("[$arg]").getString(0)
        // The key is a run of digits, an underscore, then 36 hex digits and dashes, under the
        // take-photo/android prefix.
        assertTrue(key, Regex("""teacher-helper/take-photo/android/\d+_[-0-9a-f]{36}\.jpg""").matches(key))
        val stored = server.getObject(server.bucket, key)!!
        // The shot is looked for in the external media dirs and in filesDir; single() fails if no
        // JPEG or more than one was written.
        val shot = (run.context.externalMediaDirs.toList() + run.context.filesDir)
            .flatMap { it.walk().filter { f -> f.name.endsWith(".jpg") }.toList() }.single()
        assertArrayEquals(shot.readBytes(), stored)
        // A JPEG starts with the bytes FF D8, so byte 1 being D8 shows that the raw JPEG was
        // stored.
        assertEquals(0xD8.toByte(), stored[1])
        assertTrue(BitmapFactory.decodeByteArray(stored, 0, stored.size).width > 0)
        assertTrue(closed())
    }

    @Test
    fun backClosesAndUploadFailureShowsSnackbar() {
        start(grant = true)
        openCamera()
        assertTrue(until { shown("拍题上传") })
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(closed())
        // The port is kept so that finally can restart the server on the same address, which later
        // tests also use.
        val port = server.port
        server.stop()
        try {
            openAndShoot()
            assertTrue(until { shown("上传失败") })
            assertTrue(closed())
        } finally {
            server.start(port)
        }
        // A failed upload must leave the page without any cb1 callback.
        assertFalse(run.pageScript.orEmpty().contains("cb1"))
    }

    /** The system's part: opens the camera and answers its permission request with a refusal. */
    private fun openAndDeny() {
        openCamera()
        val shadow = shadowOf(run.activity)
        assertTrue(until { shadow.peekNextStartedActivityForResult() != null })
        // Robolectric routes the permission request through startActivityForResult; answering with
        // these two platform extras makes the activity read CAMERA as denied.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
    }

    @Test
    fun refusedPermissionShowsDialogs() {
        start(grant = false)
        val pm = shadowOf(run.context.packageManager)
        // While the rationale flag is true, a refusal shows the explaining dialog; once it is
        // false, the same refusal shows the permission-disabled dialog instead.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        openAndDeny()
        assertTrue(until { shown("需要相机权限") })
        compose.onNodeWithText("取消").performClick()
        assertTrue(until { !run.cameraVm.cameraVisible && !shown("需要相机权限") })
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        openAndDeny()
        assertTrue(until { shown("访问相机权限被禁用") })
        // After the second refusal the camera screen never opens.
        assertFalse(shown("拍题上传"))
    }
}
