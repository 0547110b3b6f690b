// StubServer: a local stand-in for the app's API server (get_config, tos_token), the Volcengine TOS
// object store (path-style PUT/GET/HEAD) and plain APK download URLs. It is used by the Robolectric
// tests and by the README start command. It is NOT the real services: it checks no signatures,
// issues made-up temporary credentials and keeps objects in memory only.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer {
    @Volatile var bucket: String = "amp-prod"
    @Volatile var stsVersion: String = "v1"
    @Volatile var configCode: Int = 200          // code field of the get_config reply
    @Volatile var configData: String? = null     // non-null: sent verbatim as the data string

    data class Recorded(
        val method: String,
        val path: String,
        val query: String?,
        val headers: Map<String, String>,        // names lower-case, repeated values joined by ","
        val body: ByteArray
    )

    private class Stored(val bytes: ByteArray, val contentType: String)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val log = CopyOnWriteArrayList<Recorded>()
    private val objects = ConcurrentHashMap<String, Stored>()   // "<bucket>/<key>"
    private val files = ConcurrentHashMap<String, ByteArray>()   // path below /files/
    @Volatile private var server: HttpServer? = null
    @Volatile private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("StubServer not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    val tosEndpoint: String get() = "http://127.0.0.1:$port"
    val requests: List<Recorded> get() = log

    @Synchronized
    fun start(port: Int = 0): StubServer {
        check(server == null) { "StubServer already started" }
        // The JDK server drops idle connections after 30 s while the TOS SDK keeps them 60 s.
        System.setProperty("sun.net.httpserver.idleInterval", "600")
        val pool = Executors.newFixedThreadPool(6) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
        http.createContext("/") { ex -> handle(ex) }
        http.executor = pool
        http.start()
        executor = pool
        server = http
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun putObject(bucket: String, key: String, bytes: ByteArray) {
        objects["$bucket/$key"] = Stored(bytes.copyOf(), "application/octet-stream")
    }

    fun getObject(bucket: String, key: String): ByteArray? = objects["$bucket/$key"]?.bytes?.copyOf()

    fun serveFile(path: String, bytes: ByteArray): String {
        val p = path.removePrefix("/")
        files[p] = bytes.copyOf()
        return "${baseUrl}files/$p"
    }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.use { it.readBytes() }
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
            val rawPath = ex.requestURI.rawPath ?: "/"
            log.add(Recorded(ex.requestMethod, rawPath, ex.requestURI.rawQuery, headers, body))
            route(ex, ex.requestMethod.uppercase(), rawPath, body)
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", (e.toString()).toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, method: String, rawPath: String, body: ByteArray) {
        when {
            rawPath == "/api/infra/kms/frontier/get_config" && method == "POST" -> getConfig(ex, body)
            rawPath == "/api/infra/kms/tos_token/get" && method == "GET" -> tosToken(ex)
            rawPath.startsWith("/files/") && (method == "GET" || method == "HEAD") -> {
                val bytes = files[decode(rawPath.removePrefix("/files/"))]
                if (bytes == null) send(ex, 404, "text/plain", "not found".toByteArray())
                else send(ex, 200, "application/vnd.android.package-archive", bytes)
            }
            rawPath.startsWith("/api/") || rawPath.startsWith("/files/") -> send(ex, 404, "text/plain", "not found".toByteArray())
            else -> tos(ex, method, decode(rawPath.removePrefix("/")), body)
        }
    }

    private fun getConfig(ex: HttpExchange, body: ByteArray) {
        val key = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject.get("configKey")?.asString }.getOrNull()
        val reply = if (key != "tos_upload_config") {
            mapOf("code" to 400, "data" to null, "message" to "unknown configKey: $key")
        } else {
            val data = configData ?: gson.toJson(mapOf("bucket" to bucket, "stsVersion" to stsVersion))
            mapOf("code" to configCode, "data" to data, "message" to null)
        }
        sendJson(ex, 200, reply)
    }

    private fun tosToken(ex: HttpExchange) {
        val version = ex.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == "version" }?.getOrNull(1)
        val prefix = if (version == "v2") "AKTPV2" else "AKTPV1"
        fun rnd() = UUID.randomUUID().toString().replace("-", "")
        val data = mapOf(
            "access_key" to prefix + rnd().take(20).uppercase(),
            "secret_key" to rnd() + rnd().take(8),
            "token" to "STS2" + rnd() + rnd(),
            "left_time" to "3600"
        )
        sendJson(ex, 200, mapOf("code" to 200, "data" to data))
    }

    private fun tos(ex: HttpExchange, method: String, path: String, body: ByteArray) {
        val slash = path.indexOf('/')
        if (slash <= 0 || slash == path.length - 1) return send(ex, 404, "text/plain", "not found".toByteArray())
        val bkt = path.substring(0, slash)
        val key = path.substring(slash + 1)
        val requestId = UUID.randomUUID().toString().replace("-", "")
        ex.responseHeaders.set("x-tos-request-id", requestId)
        when (method) {
            "PUT" -> {
                val type = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                // A PUT is stored under any bucket name, with no check that the bucket exists,
                // where TOS answers NoSuchBucket. Query parameters such as partNumber or acl are
                // also ignored, so such a request replaces the whole object instead of acting on a
                // part or an ACL.
                objects["$bkt/$key"] = Stored(body, type)
                ex.responseHeaders.set("ETag", "\"" + md5Hex(body) + "\"")
                ex.responseHeaders.set("x-tos-hash-crc64ecma", java.lang.Long.toUnsignedString(crc64(body)))
                ex.sendResponseHeaders(200, -1)
            }
            "GET", "HEAD" -> {
                // A Range header is ignored, so a GET always returns the full object with 200,
                // where TOS answers a byte range with 206 and only the requested bytes.
                val obj = objects["$bkt/$key"]
                if (obj == null) {
                    val err = mapOf(
                        "Code" to "NoSuchKey", "Message" to "The specified key does not exist.",
                        "RequestId" to requestId, "HostId" to "stub-tos", "EC" to "0017-00000003", "Key" to key
                    )
                    sendJson(ex, 404, err)
                } else {
                    ex.responseHeaders.set("ETag", "\"" + md5Hex(obj.bytes) + "\"")
                    ex.responseHeaders.set("x-tos-hash-crc64ecma", java.lang.Long.toUnsignedString(crc64(obj.bytes)))
                    send(ex, 200, obj.contentType, obj.bytes)
                }
            }
            else -> send(ex, 405, "text/plain", "method not allowed".toByteArray())
        }
    }

    private fun sendJson(ex: HttpExchange, code: Int, value: Any) =
        send(ex, code, "application/json; charset=utf-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

    // Always a fixed Content-Length (length 0 is sent as -1, since 0 would mean chunked).
    private fun send(ex: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        if (ex.requestMethod.equals("HEAD", ignoreCase = true)) {
            ex.responseHeaders.set("Content-Length", bytes.size.toString())
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(raw: String): String = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")

    private fun md5Hex(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    companion object {
        // One server per JVM: RetrofitClient builds its client once per process. Started on first
        // use; the app reads these properties where its values are defined (defaulting to its hosts).
        val shared: StubServer by lazy {
            StubServer().start().also {
                System.setProperty("teacher.api.baseUrl", it.baseUrl)
                System.setProperty("teacher.tos.endpoint", it.tosEndpoint)
            }
        }

        // CRC-64/XZ (reflected ECMA-182 polynomial, init and xorout all ones), as the TOS SDK checks it.
        private val POLY = 0xC96C5795D7870F42UL.toLong()

        internal fun crc64(data: ByteArray): Long {
            var crc = -1L
            for (b in data) {
                crc = crc xor (b.toLong() and 0xFF)
                repeat(8) { crc = if ((crc and 1L) != 0L) (crc ushr 1) xor POLY else crc ushr 1 }
            }
            return crc.inv()
        }
    }
}
