/*
 * Uploads the image behind a content Uri to object storage using short-lived credentials. The
 * steps run in a fixed order on the IO dispatcher: resolve the upload config, fetch an STS token
 * for the config's version, build a client from that token, read the whole image into memory, then
 * put it under a timestamped key. Every exception becomes Result.failure with a prefixed message
 * instead of propagating.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.teldabex.teacher.data.api.TokenApi
import com.teldabex.teacher.data.tos.TosUploadCoordinator
import com.volcengine.tos.TOSV2ClientBuilder
import com.volcengine.tos.TosClientException
import com.volcengine.tos.TosServerException
import com.volcengine.tos.model.`object`.PutObjectInput
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayInputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CameraRepository @Inject constructor(
    private val tokenApi: TokenApi,
    @ApplicationContext private val context: Context
) {

    suspend fun uploadImage(uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val uploadConfig = TosUploadCoordinator.resolveUploadConfig()
            // 获取 STS 临时凭证
            val tokenResponse = tokenApi.getTosToken(uploadConfig.stsVersion.wireValue)
            // The access key, secret key and session token in this data are passed to the client
            // builder as they are.
            val tokenData = tokenResponse.data

            // 构建 TOS client
            val client = TOSV2ClientBuilder().build(
                "cn-beijing",
                System.getProperty("teacher.tos.endpoint", "tos-cn-beijing.volces.com"),
                tokenData.access_key,
                tokenData.secret_key,
                tokenData.token
            )

            // 读取图片为字节流
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: throw Exception("文件读取失败")
            // use closes the stream even if reading fails; the whole image is held in memory so
            // that its exact length is known.
            val imageBytes = inputStream.use { it.readBytes() }

            // 生成文件名
            val fileName = "app/take-photo/${System.currentTimeMillis()}.jpg"

            // 上传到 TOS
            val putReq = PutObjectInput().apply {
                bucket = uploadConfig.bucket
                key = fileName
                content = ByteArrayInputStream(imageBytes)
                // The length comes from the byte array, so the stored object matches the bytes
                // read.
                contentLength = imageBytes.size.toLong()
            }

            client.putObject(putReq)

            Result.success(Unit)
        } catch (e: TosClientException) {
            // The specific client and server exceptions are caught before the generic handler so
            // that their own prefix and the server error code are kept.
            Result.failure(Exception("客户端错误: ${e.message}"))
        } catch (e: TosServerException) {
            Result.failure(Exception("服务端错误: ${e.code} - ${e.message}"))
        } catch (e: Exception) {
            // Everything else ends up here, including token API failures and a Uri that cannot be
            // opened.
            Result.failure(Exception("未知错误: ${e.message}"))
        }
    }
}
