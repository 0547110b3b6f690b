/*
 * Runs the upload config, STS token, interceptor and repository code against the shared stub
 * server under Robolectric. The tests change the server's bucket, STS version or config reply, and
 * the After hook restores the defaults. The assertions read the server's recorded requests, its
 * stored objects and the Retrofit log tag, so they check what actually went over the wire.
 */
package com.teldabex.teacher

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.teldabex.teacher.data.api.DynamicInterceptor
import com.teldabex.teacher.data.tos.StsVersion
import com.teldabex.teacher.data.tos.TosUploadConfig
import com.teldabex.teacher.data.tos.TosUploadCoordinator
import com.teldabex.teacher.di.AppModule
import java.io.File
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.StubServer
import unnamed.CameraRepository

@RunWith(RobolectricTestRunner::class)
class ApiAndUploadTest {
    /**
     * The server is shared, so its recorded requests build up across calls and the tests read only
     * the latest ones.
     */
    private val server = StubServer.shared
    /**
     * This is what resolveUploadConfig must return whenever the server's answer can't be used, and
     * it matches the defaults that reset restores.
     */
    private val fallback = TosUploadConfig("amp-prod", StsVersion.V1)

    /**
     * runBlocking lets the suspend call be used as a plain value inside the assertions.
     */
    private fun config() = runBlocking { TosUploadCoordinator.resolveUploadConfig() }

    @After
    fun reset() {
        // Puts the bucket, version and config reply back so the next test and the fallback
        // comparison start from known values.
        server.bucket = "amp-prod"; server.stsVersion = "v1"; server.configCode = 200; server.configData = null
    }

    @Test
    fun uploadConfigFallsBackAndTokensFollowVersion() {
        // An upper-case "V2" from the server still resolves to StsVersion.V2.
        server.bucket = "h1-bucket"; server.stsVersion = "V2"
        assertEquals(TosUploadConfig("h1-bucket", StsVersion.V2), config())
        // A 500 status, a blank config body and an unreachable server each produce the fallback
        // rather than an exception.
        server.configCode = 500
        assertEquals(fallback, config())
        server.configCode = 200; server.configData = " "
        assertEquals(fallback, config())
        // The port is kept so the server restarts on the same address, and finally restarts it
        // even if the assertion fails.
        val port = server.port
        server.stop()
        try { assertEquals(fallback, config()) } finally { server.start(port) }

        // A V2 request carries version=v2 in its query and gets the stub's AKTPV2-prefixed key,
        // while a V1 request sends no query at all.
        val v2 = runBlocking { TosUploadCoordinator.fetchTosTokens(StsVersion.V2) }
        assertEquals("version=v2", server.requests.last().query)
        assertTrue(v2.access_key.startsWith("AKTPV2"))
        runBlocking { TosUploadCoordinator.fetchTosTokens(StsVersion.V1) }
        assertNull(server.requests.last().query)
    }

    @Test
    fun interceptorAddsHeadersAndRedactsSensitiveBodies() {
        // The token and tenantId set here become a header and a query parameter on the requests
        // this client sends.
        val icp = DynamicInterceptor().apply { token = "tok-h1"; tenantId = "t9" }
        val http = OkHttpClient.Builder().addInterceptor(icp).build()
        fun call(path: String, body: String? = null) = http.newCall(
            Request.Builder().url(server.baseUrl + path).apply { body?.let { post(it.toRequestBody()) } }.build()
        ).execute().use { it.body!!.string() }

        val token = call("api/infra/kms/tos_token/get?version=v2")
        var req = server.requests.last()
        assertEquals("8", req.headers["x-app-id"])
        assertEquals("tok-h1", req.headers["x-token"])
        // tenant_id is appended after the query the caller already had.
        assertEquals("version=v2&tenant_id=t9", req.query)
        val conf = call("api/infra/kms/frontier/get_config", """{"configKey":"tos_upload_config"}""")
        assertTrue(token.contains("secret_key") && conf.contains("amp-prod"))

        // With both fields null, a plain file request carries only x-app-id: no token header and
        // no query.
        icp.token = null; icp.tenantId = null
        val url = server.serveFile("h1/plain.txt", "plain-h1".toByteArray())
        assertEquals("plain-h1", call(url.removePrefix(server.baseUrl)))
        req = server.requests.last()
        assertEquals("8", req.headers["x-app-id"])
        assertNull(req.headers["x-token"])
        assertNull(req.query)

        // The interceptor logs under the Retrofit tag. The token and config bodies appear only as
        // <redacted> and the plain file body in full, so no line holds the secret key, the bucket
        // or the token.
        val logs = ShadowLog.getLogsForTag("Retrofit").map { it.msg }
        assertEquals(2, logs.count { it.startsWith("Response Body: <redacted>") })
        assertTrue("Response Body: plain-h1" in logs)
        assertFalse(logs.any { "secret_key" in it || "amp-prod" in it || "tok-h1" in it })
    }

    @Test
    fun repositoryUploadStoresBytesAndReportsFailures() {
        // The repository gets the same TokenApi that the app's Hilt module provides.
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val repo = CameraRepository(AppModule.provideTokenApi(), ctx)
        // 3000 bytes in a repeating pattern, so a truncated or reordered upload would fail the
        // array comparison.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File(ctx.cacheDir, "h1.jpg").apply { writeBytes(bytes) }
        assertTrue(runBlocking { repo.uploadImage(Uri.fromFile(file)) }.isSuccess)
        val put = server.requests.last { it.method == "PUT" }
        assertArrayEquals(bytes, put.body)
        // The object key is recovered from the PUT path by URL-decoding it and stripping the
        // bucket prefix, then read back from the server's store.
        val key = URLDecoder.decode(put.path, "UTF-8").removePrefix("/amp-prod/")
        assertArrayEquals(bytes, server.getObject("amp-prod", key))

        fun failure(uri: Uri) = runBlocking { repo.uploadImage(uri) }.exceptionOrNull()!!.message!!
        // Both failures come back as failed Results. A missing file gives a message starting 未知错误,
        // and a bucket name the server rejects gives one starting 客户端错误.
        assertTrue(failure(Uri.fromFile(File(ctx.cacheDir, "none.jpg"))).startsWith("未知错误"))
        server.bucket = "Bad_Bucket"
        assertTrue(failure(Uri.fromFile(file)).startsWith("客户端错误"))
    }
}
