/*
 * Holds the camera screen's UI state and uploads a chosen photo to TOS object storage. Compose
 * state flags control the two camera dialogs and the transition cover, and uploadState publishes
 * upload progress as a StateFlow. uploadPhoto gets the upload config and tokens, builds a client,
 * reads the whole image into memory and stores it under a unique key. It moves uploadState from
 * LOADING to SUCCESS or ERROR and reports failures through snackbarState.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.teldabex.teacher.data.tos.TosUploadCoordinator
import com.teldabex.teacher.viewmodel.SnackbarState
import com.volcengine.tos.TOSV2ClientBuilder
import com.volcengine.tos.TosClientException
import com.volcengine.tos.TosServerException
import com.volcengine.tos.model.`object`.PutObjectInput
import java.io.ByteArrayInputStream
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class CameraViewModel : ViewModel() {


    /**
     * Read once when the view model is created; the teacher.tos.endpoint system property replaces
     * the default host.
     */
    private var endpoint = System.getProperty("teacher.tos.endpoint", "tos-cn-beijing.volces.com")
    private var region = "cn-beijing"
    /**
     * Every uploaded key starts with this prefix; the trailing slash keeps it apart from the
     * generated file name.
     */
    private var prefixPath = "teacher-helper/take-photo/android/"

    /**
     * Only this class writes the status; observers get the read-only uploadState view.
     */
    private val _uploadState = MutableStateFlow(UploadState.IDLE)
    val uploadState: StateFlow<UploadState> = _uploadState.asStateFlow()

    // 相机弹窗的显示状态，外部组件可通过 updateCameraVisible() 来修改
    var cameraVisible by mutableStateOf(false)

    // 控制 V2 相机弹窗的显示状态
    var cameraV2Visible by mutableStateOf(false)

    // 用于控制过渡遮罩层的显示状态
    var transitionCoverVisible by mutableStateOf(false)


    // 提供一个公开的方法来更新 cameraVisible 的值
    fun updateCameraVisible(visible: Boolean) {
        cameraVisible = visible
    }


    // 提供一个公开的方法来更新 cameraV2Visible 的值
    fun updateCameraV2Visible(visible: Boolean) {
        cameraV2Visible = visible
    }

    // 显示过渡遮罩层的方法
    fun showTransitionCover() {
        transitionCoverVisible = true
    }

    // 隐藏过渡遮罩层的方法
    fun hideTransitionCover() {
        transitionCoverVisible = false
    }

    // Snackbar 状态管理器
    val snackbarState = SnackbarState()

    // 上传成功返回对象 key，失败返回空字符串
    suspend fun uploadPhoto(uri: Uri, context: Context): String =
        withContext(Dispatchers.IO) {
            // The content-resolver read and putObject both block, so the whole upload runs on
            // Dispatchers.IO to keep the caller's thread free.
            try {
                Log.i("CameraViewModel::uploadImage", "Uri: $uri")

                // 上传照片进入上传中状态
                _uploadState.value = UploadState.LOADING


                // The config comes first because its stsVersion chooses which tokens to fetch and
                // its bucket is the upload target.
                val config = TosUploadCoordinator.resolveUploadConfig()

                val tokens = TosUploadCoordinator.fetchTosTokens(config.stsVersion)

                // A new client is built for each upload from the tokens just fetched, so every
                // call uses its own credentials.
                val tosClient =
                    TOSV2ClientBuilder().build(region, endpoint, tokens.access_key, tokens.secret_key, tokens.token)

                val inputStream = context.contentResolver.openInputStream(uri)
                // Read the file bytes in memory once and compute contentLength.
                val objectBytes = inputStream?.use { it.readBytes() }
                if (objectBytes == null) {
                    _uploadState.value = UploadState.ERROR
                }

                // Builds a key of the form prefixPath followed by <millis>_<uuid>.jpg; the random
                // UUID keeps keys distinct even within one millisecond.
                val objectName = prefixPath + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg"

                // The content and contentLength both come from objectBytes, so the declared length
                // always equals the bytes sent.
                val input = PutObjectInput().apply {
                    this.bucket = config.bucket
                    this.key = objectName
                    this.content = ByteArrayInputStream(objectBytes)
                    this.contentLength = objectBytes?.size?.toLong()!!
                }

                Log.i("TOS", "putObject begin bucket=${config.bucket} key=$objectName bytes=${objectBytes?.size ?: 0}")
                val output = tosClient.putObject(input)

                // SUCCESS is set only after putObject returns; any exception from it skips this
                // and goes to a catch block below.
                _uploadState.value = UploadState.SUCCESS

                Log.i("CameraViewModel::UploadImageSuccess", "Success:::$output")
                return@withContext objectName
            } catch (e: TosClientException) {
                // Client-side error
                _uploadState.value = UploadState.ERROR
                Log.d("CameraViewModel::UploadImageTosClientException", e.toString())
                snackbarState.showMessage("上传失败，客户端异常，请稍后重试")
                // Each handler pauses for two seconds before the empty-string return, so the
                // caller resumes only after the snackbar has been shown for a while.
                delay(2000)
            } catch (e: TosServerException) {
                // Server-side error
                _uploadState.value = UploadState.ERROR
                Log.d("CameraViewModel:UploadImageTosServerException", e.toString())
                snackbarState.showMessage("上传失败，服务器错误，请稍后重试")
                delay(2000)
            } catch (e: UnknownHostException){
                _uploadState.value = UploadState.ERROR
                snackbarState.showMessage("网络异常，请检查您的网络连接")
                delay(2000)
                Log.i("downloadAPK::UnknownHostException", e.stackTraceToString())
            } catch(e: Exception) {
                _uploadState.value = UploadState.ERROR
                Log.d("CameraViewModel:UploadImageException", e.toString())
                snackbarState.showMessage("上传失败，发生未知错误")
                delay(2000)
            }

            // Reached only after a caught exception, because the success path returns early; the
            // empty string tells the caller the upload failed.
            return@withContext ""
        }


    /**
     * uploadPhoto leaves SUCCESS or ERROR in place, so callers use this to clear the status before
     * the next attempt.
     */
    fun resetUploadState() {
        _uploadState.value = UploadState.IDLE
    }
}
