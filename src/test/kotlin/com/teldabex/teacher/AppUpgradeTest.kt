/*
 * Drives the upgrade flow through the bridge's updateApp call, with an APK served by the stub
 * server either by URL or by storage key, and follows it through to the installer. Progress is
 * read from the composed text, errors from the snackbar and the install from the next started
 * activity. Every wait therefore moves the looper and Compose's clock on together.
 */
package com.teldabex.teacher

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AppUpgradeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StubServer.shared
    private val run by lazy { AppRun(agreed = true) }
    /**
     * The fixed seed gives the same 300 000 bytes every run, and they are compared byte for byte
     * after the download.
     */
    private val apk = Random(11).nextBytes(300_000)

    // FileProvider caches its roots per JVM; each Robolectric test has its own external files dir.
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** The run's wait, with Compose's clock (its effects start the download, time the snackbar) kept in step. */
    private fun waitFor(millis: Long, condition: () -> Boolean) =
        run.waitFor(millis) { compose.mainClock.advanceTimeBy(50); condition() }

    /**
     * True when one node's text contains every part, with the hasText matchers joined by and. The
     * false argument lets the query return nothing instead of failing while no compose root is
     * present.
     */
    private fun shown(vararg parts: String) =
        compose.onAllNodes(parts.map { hasText(it, substring = true) }.reduce { a, b -> a and b })
            .fetchSemanticsNodes(false).isNotEmpty()

    private fun assertShown(vararg parts: String) =
        assertTrue("snackbar ${parts.toList()}", waitFor(60_000) { shown(*parts) })

    /** The dialog shows 100 %, the file is written, the dialog closes and the installer starts. */
    private fun assertInstalled() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var full = false
        var install: Intent? = null
        // Each pass latches whether 100% was ever shown, since it may be on screen only briefly,
        // and drains started activities until the install intent arrives.
        assertTrue(waitFor(120_000) {
            full = full || shown("100%")
            // nextStartedActivity removes each intent it returns, so the sequence runs until null
            // and keeps only an install intent.
            install = install ?: generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_INSTALL_PACKAGE }
            install != null
        })
        assertTrue(full)
        // By the time the installer starts, the upgrade dialog is already closed.
        assertFalse(run.downloadVm.upgradeVisible)
        val file = File(run.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "teacher.apk")
        assertArrayEquals(apk, file.readBytes())
        val uri = install!!.data!!
        // The installer gets a content Uri from the app's FileProvider rather than a file path,
        // and reading that Uri returns the same bytes.
        assertTrue("$uri", uri.toString().startsWith("content://com.teldabex.teacher.fileprovider/"))
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertArrayEquals(apk, run.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        waitFor(100) { false } // the closed dialog is composed before the page calls again
    }

    @Test
    fun downloadUrlIsSavedAndInstalled() {
        // serveFile returns the full URL of the stored bytes, which is passed as downloadUrl.
        run.jsb.updateApp("""{"callbackId":"cb1","downloadUrl":"${server.serveFile("h3/teacher.apk", apk)}"}""")
        assertInstalled()
    }

    @Test
    fun failingUrlThenNoParametersShowTheirMessages() {
        // A URL with no file behind it shows a failure snackbar containing 404, and a call with
        // neither URL nor key shows the parameter error.
        run.jsb.updateApp("""{"callbackId":"cb1","downloadUrl":"${server.baseUrl}files/h3/none.apk"}""")
        assertShown("下载失败", "404")
        run.jsb.updateApp("""{"callbackId":"cb2"}""")
        assertShown("下载参数错误")
    }

    @Test
    fun tosKeyWithSlashIsInstalledAndMissingKeyReported() {
        server.putObject(server.bucket, "h3/teacher.apk", apk)
        // The key has a leading slash yet the object stored without it is still found. The 文件格式有误～
        // snackbar shows first, and then the install goes ahead.
        run.jsb.updateApp("""{"callbackId":"cb1","tosKey":"/h3/teacher.apk"}""")
        assertShown("文件格式有误～")
        assertInstalled()
        // A key with no stored object reports that no APK file was found.
        run.jsb.updateApp("""{"callbackId":"cb2","tosKey":"h3/none.apk"}""")
        assertShown("下载失败，未找到对应的APK文件")
    }
}
