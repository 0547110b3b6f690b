/*
 * Uploads a Bitmap to TOS as a JPEG and returns the bucket and key it was stored under.
 * uploadBitmapToTos runs on the IO dispatcher. It reads the bucket and STS version from
 * TosUploadCoordinator and fetches credentials for that version. It then builds a client with the
 * fixed region and endpoint, compresses the bitmap, and puts it under a fresh key. Nothing here
 * catches exceptions, so a failure at any step reaches the caller.
 */
package com.teldabex.teacher.data.repository

import android.graphics.Bitmap
import android.util.Log
import com.teldabex.teacher.data.tos.TosObjectRef
import com.teldabex.teacher.data.tos.TosUploadCoordinator
import com.teldabex.teacher.utils.PrintImageUtils
import com.volcengine.tos.TOSV2ClientBuilder
import com.volcengine.tos.model.`object`.PutObjectInput
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoUploadV2Repository {
    
    companion object {
        private const val TAG = "TOS Photo Upload V2 Repository"
    }
    
    /**
     * 上传 Bitmap 到火山引擎 TOS（返回对象引用）
     * @param bitmap 要上传的 Bitmap
     * @return 上传成功返回 TosObjectRef
     */
    suspend fun uploadBitmapToTos(bitmap: Bitmap): TosObjectRef = withContext(Dispatchers.IO) {
        val uploadConfig = TosUploadCoordinator.resolveUploadConfig()
        val stsVersion = uploadConfig.stsVersion
        // Credentials are fetched on each upload and a new client is built from them, so no client
        // is shared between calls.
        val tosTokensResult = TosUploadCoordinator.fetchTosTokens(stsVersion)

        val client = TOSV2ClientBuilder().build(
            region,
            endpoint,
            tosTokensResult.access_key,
            tosTokensResult.secret_key,
            tosTokensResult.token
        )

        // 将 Bitmap 压缩为 JPEG 字节数组（适合打印场景）
        val jpgBytes = PrintImageUtils.toPrintUploadJpegBytes(bitmap, PrintImageUtils.defaultUploadConfig())
        // The key is prefixPath + epoch millis + "_" + UUID + ".jpg", for example
        // teacher-helper/take-photo/android/v2/<millis>_<uuid>.jpg; the UUID keeps keys distinct
        // when two uploads share a millisecond.
        val objectKey = prefixPath + "${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg"

        val putObjectInput = PutObjectInput().apply {
            setBucket(uploadConfig.bucket)
            setKey(objectKey)
            setContent(ByteArrayInputStream(jpgBytes))
            // The length is taken from the byte array, so the size is known before the stream is
            // read.
            setContentLength(jpgBytes.size.toLong())
        }

        Log.i(TAG, "putObject begin bucket=${uploadConfig.bucket} key=$objectKey bytes=${jpgBytes.size}")
        // This blocking call runs under withContext(Dispatchers.IO), so the calling coroutine
        // suspends instead of blocking its thread.
        client.putObject(putObjectInput)
        Log.i(TAG, "putObject success bucket=${uploadConfig.bucket} key=$objectKey")

        TosObjectRef(
            bucket = uploadConfig.bucket,
            key = objectKey
        )
    }

    /**
     * Read from the system property when the repository is constructed, falling back to the
     * Beijing endpoint.
     */
    @Suppress("HardCodedStringLiteral")
    private val endpoint: String = System.getProperty("teacher.tos.endpoint", "tos-cn-beijing.volces.com")

    @Suppress("HardCodedStringLiteral")
    private val region: String = "cn-beijing"
    
    /**
     * Every object key starts with this folder-style prefix.
     */
    @Suppress("HardCodedStringLiteral")
    private val prefixPath: String = "teacher-helper/take-photo/android/v2/"
}
