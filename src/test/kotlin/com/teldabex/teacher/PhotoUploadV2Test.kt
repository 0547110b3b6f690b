/*
 * Covers the second camera version: shutter and album pictures, the result screen's rotate and
 * crop, the upload to the stub storage, and the JSON callback to the page, plus the image and
 * geometry helpers behind them. open calls openCameraV2 with a callback id. reply waits until the
 * page script calls window[cb](...) and parses the argument as JSON with a status field. uploaded
 * checks the key, URL, file type and name in the data object before it decodes the stored object.
 * pickAlbum answers the app's picker request with a Uri made by jpeg: a white image with a red
 * top-left quarter and a chosen EXIF orientation.
 */
package com.teldabex.teacher

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.exifinterface.media.ExifInterface
import com.teldabex.teacher.ui.screen.Handle
import com.teldabex.teacher.ui.screen.applyDrag
import com.teldabex.teacher.ui.screen.hitTestHandle
import com.teldabex.teacher.ui.screen.normToPx
import com.teldabex.teacher.ui.screen.pxToNorm
import com.teldabex.teacher.utils.ImageV2Utils
import com.teldabex.teacher.utils.PrintImageUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoUploadV2Test {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = StubServer.shared
    private lateinit var run: AppRun

    @After
    fun shutCamera() {
        // Guards the lateinit, because cropHandleGeometry and imagesComeUprightCroppedAndPrintable
        // never build an AppRun.
        if (::run.isInitialized) run.shutCamera()
    }

    private fun idle(ms: Long = 300) { run.idle(ms); compose.waitForIdle() }
    private fun waitText(text: String) =
        assertTrue(text, run.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() })
    private fun open(cb: String) { run.jsb.openCameraV2("{\"callbackId\":\"$cb\"}"); idle() }
    private fun reply(cb: String): JSONObject {
        // If the wait fails, the assertion message is the last script the page saw, which shows
        // what came back instead.
        assertTrue("${run.pageScript}", run.waitFor(60_000) { run.pageScript?.startsWith("javascript:window[\"$cb\"](") == true })
        // The argument lies between "](" and the closing ");". For example,
        // javascript:window["cb2"]({...}); yields {...}.
        return JSONObject(run.pageScript!!.substringAfter("](").removeSuffix(");"))
    }

    /** Plays the system photo picker: answers the app's request with [uri]. */
    private fun pickAlbum(uri: Uri) {
        compose.onNodeWithText("相册").performClick(); idle()
        // Clicking the album button starts an activity for result; the result must be delivered
        // against that same request intent.
        val request = shadowOf(run.activity).nextStartedActivityForResult
        shadowOf(run.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The rotate button shows only on the result screen, so waiting for it waits until the
        // picked image is displayed.
        waitText("左转90°")
    }

    private fun jpeg(w: Int, h: Int, orientation: Int): Uri {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.WHITE)
        for (y in 0 until h / 2) for (x in 0 until w / 2) b.setPixel(x, y, Color.RED)
        val f = File.createTempFile("pick", ".jpg")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Only the EXIF tag changes and the pixels stay as drawn, so a reader has to apply the
        // orientation itself.
        ExifInterface(f).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        return Uri.fromFile(f)
    }

    private fun uploaded(data: JSONObject): Bitmap {
        val key = data.getString("uri")
        assertTrue(key, key.startsWith("teacher-helper/take-photo/android/v2/") && key.endsWith(".jpg"))
        assertEquals("https://${server.bucket}.tos-cn-beijing.volces.com/$key", data.getString("url"))
        assertEquals(5, data.getInt("file_type"))
        // file_name must be the last path segment of the key.
        assertEquals(key.substringAfterLast('/'), data.getString("file_name"))
        val bytes = server.getObject(server.bucket, key)!!
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Searches the view tree depth-first for the first PreviewView; its size gives the preview
     * aspect that the photo is compared with.
     */
    private fun previewView(v: View): PreviewView? = v as? PreviewView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { previewView(g.getChildAt(it)) } }

    @Test
    fun shutterAndAlbumImagesUploadWithCallbackAndCover() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run = AppRun(agreed = true)
        open("cb2")
        assertTrue(run.cameraVm.cameraV2Visible)
        val pv = previewView(run.activity.window.decorView)!!
        val aspect = pv.width.toFloat() / pv.height
        // The shutter: the one clickable node with neither text nor description.
        val shutter = SemanticsMatcher("shutter") {
            it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }
        // The shutter does nothing until CameraX has bound the camera: press until a photo comes.
        assertTrue(run.waitFor {
            val shown = compose.onAllNodesWithText("左转90°").fetchSemanticsNodes().isNotEmpty()
            // Each miss presses the shutter again and gives the app 500 ms.
            if (!shown) { compose.onNode(hasClickAction() and shutter).performClick(); idle(500) }
            shown
        })
        compose.onNodeWithContentDescription("确认").performClick()
        // Status 1 marks success here, and data is a JSON string that needs a second parse.
        val data1 = JSONObject(reply("cb2").also { assertEquals(1, it.getInt("status")) }.getString("data"))
        val photo = uploaded(data1)
        assertEquals(aspect, photo.width.toFloat() / photo.height, 0.03f)
        assertFalse(run.cameraVm.cameraV2Visible)
        // After confirming, the camera closes but a cover stays until the page reports it is ready
        // through notifyPageReady.
        assertTrue(run.cameraVm.transitionCoverVisible)
        run.jsb.notifyPageReady(); idle()
        assertFalse(run.cameraVm.transitionCoverVisible)

        // Album: 400x200 stored turned (EXIF 6) is 200x400 upright; turned left 400x200; the
        // top-left handle dragged out to the corner makes the crop 0..0.94 of it: 376x188.
        open("cb3")
        pickAlbum(jpeg(400, 200, 6))
        compose.onNodeWithText("左转90°").performClick(); idle()
        // The crop area: 50dp below the top, 160dp above the bottom, 24dp in from each side; the
        // 2:1 image is centred in it and the crop starts at 6% of it.
        compose.onRoot().performTouchInput {
            // w is the crop area's width; the 2:1 image fills it, so the image's height is w / 2.
            val w = width - 48.dp.toPx()
            // 210dp is 50 + 160. The free height minus the image height, halved, centres the image
            // below the 50dp top.
            val top = 50.dp.toPx() + (height - 210.dp.toPx() - w / 2) / 2
            // Presses on the top-left crop corner: 6% of the image width across and 0.03w down,
            // which is 6% of its height w / 2.
            down(Offset(24.dp.toPx() + 0.06f * w, top + 0.03f * w))
            // Ten 15 px steps drag the handle 150 px up and to the left, past the image corner,
            // where the handle stops.
            repeat(10) { moveBy(Offset(-15f, -15f)) }
            up()
        }
        idle(600)
        compose.onNodeWithContentDescription("确认").performClick()
        val album = uploaded(JSONObject(reply("cb3").getString("data")))
        // 0.94 × 400 = 376 and 0.94 × 200 = 188; the width may round down to 375.
        assertTrue("${album.width}x${album.height}", album.width in 375..376 && album.height == 188)
        // The print JPEG: the red corner came out grey.
        val p = album.getPixel(50, 50)
        // (50, 50) lies in the red quarter, which after the EXIF turn and the left turn is back at
        // the top left. Red minus blue below 60 means the pixel is near grey rather than red.
        assertTrue(Integer.toHexString(p), Color.red(p) - Color.blue(p) < 60)
    }

    @Test
    fun backRefusedPermissionAndFailedUploadCallBack() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        run = AppRun(agreed = true)
        // Back on the result screen retakes; back on the camera cancels: status 0.
        open("cb4")
        pickAlbum(jpeg(40, 20, 1))
        compose.onNodeWithContentDescription("返回").performClick()
        waitText("相册")
        compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(0, reply("cb4").getInt("status"))
        assertFalse(run.cameraVm.cameraV2Visible)
        // A bucket name TOS refuses fails the upload: status -1.
        val bucket = server.bucket
        server.bucket = "x"
        try {
            open("cb5")
            pickAlbum(jpeg(40, 20, 1))
            compose.onNodeWithContentDescription("确认").performClick()
            assertEquals(-1, reply("cb5").getInt("status"))
        } finally {
            // Restored in finally so a failed assertion doesn't leave the shared server with the
            // refused bucket name for other tests.
            server.bucket = bucket
        }
        assertFalse(run.cameraVm.cameraV2Visible)
        // The user refuses the camera and dismisses the app's dialog: status -1.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        open("cb6")
        // With CAMERA denied, open makes the activity request it; the request's own code and names
        // are passed back with a denial.
        val asked = shadowOf(run.activity).lastRequestedPermission
        run.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        waitText("需要相机权限")
        compose.onNodeWithText("取消").performClick()
        assertEquals(-1, reply("cb6").getInt("status"))
    }

    @Test
    fun cropHandleGeometry() {
        val img = Rect(0f, 0f, 300f, 200f)
        val crop = Rect(30f, 20f, 270f, 180f)
        // 22 is the touch radius. (25, 15) is 5 px off each side of the top-left corner, and (280,
        // 100) is 10 px right of the right edge. (150, 100) lies inside the crop, and (5, 100) is
        // 25 px left of the left edge, so it hits no handle.
        assertEquals(Handle.LT, hitTestHandle(Offset(25f, 15f), crop, 22f))
        assertEquals(Handle.R, hitTestHandle(Offset(280f, 100f), crop, 22f))
        assertEquals(Handle.MOVE, hitTestHandle(Offset(150f, 100f), crop, 22f))
        assertNull(hitTestHandle(Offset(5f, 100f), crop, 22f))
        // Dragged past the image a corner stops at its edge, a moved crop keeps its size inside
        // it, and an edge dragged past the opposite one leaves the smallest crop at the border.
        assertEquals(Rect(0f, 0f, 270f, 180f), applyDrag(crop, Handle.LT, Offset(-99f, -99f), img, 48f))
        // A move by 99 would put the right edge at 369, so the crop is pushed back to end at 300
        // and stays 240 × 160.
        assertEquals(Rect(60f, 40f, 300f, 200f), applyDrag(crop, Handle.MOVE, Offset(99f, 99f), img, 48f))
        // The left edge dragged to 430 passes the right edge at 270. The result is a 48 px wide
        // crop, 48 being the minimum given, against the image's right edge at 300.
        assertEquals(Rect(252f, 20f, 300f, 180f), applyDrag(crop, Handle.L, Offset(400f, 0f), img, 48f))
        // A whole-image crop moves without error though its float height exceeds bottom - top.
        val tall = Rect(0f, 17.9f, 300f, 197.3f)
        val whole = Rect(0f, 0f, 1f, 1f)
        // Pixels and back with a 5, 5 move must return exactly the whole-image crop.
        assertEquals(whole, pxToNorm(applyDrag(normToPx(whole, tall), Handle.MOVE, Offset(5f, 5f), tall, 48f), tall))
    }

    @Test
    fun imagesComeUprightCroppedAndPrintable() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        fun red(p: Int) = Color.red(p) > 200 && Color.green(p) < 80
        // The red top-left quarter of a 40x20 image: EXIF 6 (turn right) puts it top right,
        // EXIF 5 (transpose) keeps it top left.
        val right = ImageV2Utils.decodeUprightBitmap(resolver, jpeg(40, 20, 6))!!
        // EXIF 6 swaps the sides, so 40 × 20 becomes 20 × 40 and the red quarter covers x 10..19,
        // y 0..19.
        assertEquals(20 to 40, right.width to right.height)
        assertTrue(red(right.getPixel(15, 8)) && !red(right.getPixel(5, 8)))
        val transposed = ImageV2Utils.decodeUprightBitmap(resolver, jpeg(40, 20, 5))!!
        // Transposing maps (x, y) to (y, x), so the red area becomes x 0..9, y 0..19.
        assertTrue(red(transposed.getPixel(4, 10)) && !red(transposed.getPixel(15, 30)))
        // An unreadable Uri gives null rather than an exception.
        assertNull(ImageV2Utils.decodeUprightBitmap(resolver, Uri.fromFile(File("/nonexistent.jpg"))))
        val square = ImageV2Utils.centerCropToAspect(right, 1f)
        // The 20 × 40 image is cut to its middle 20 rows, 10..29, so the red rows 10..19 become
        // rows 0..9 of the square.
        assertEquals(20 to 20, square.width to square.height)
        assertTrue(red(square.getPixel(15, 1)) && !red(square.getPixel(15, 18)))
        // A large noisy photo: the preview is pure black and white, the upload fits its bound.
        val rnd = java.util.Random(7)
        val noisy = Bitmap.createBitmap(3000, 2250, Bitmap.Config.ARGB_8888)
        // The left half is random colours, hard to compress; the right half is white.
        noisy.setPixels(IntArray(3000 * 2250) { if (it % 3000 < 1500) rnd.nextInt() else Color.WHITE },
            0, 3000, 0, 0, 3000, 2250)
        // A tenth of each side, 300 × 225, serves as the preview input.
        val small = Bitmap.createScaledBitmap(noisy, 300, 225, false)
        val preview = PrintImageUtils.toPrintPreviewBitmap(small)
        val px = IntArray(300 * 225).also { preview.getPixels(it, 0, 300, 0, 0, 300, 225) }
        assertTrue(px.all { it == Color.BLACK || it == Color.WHITE })
        val config = PrintImageUtils.defaultUploadConfig()
        val bytes = PrintImageUtils.toPrintUploadJpegBytes(noisy, config)
        assertTrue("${bytes.size}", bytes.size <= config.targetBytes)
        // The decoded upload must also be between 900 and 2000 px wide after any downscaling that
        // was needed to fit targetBytes.
        assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width in 900..2000)
    }
}
