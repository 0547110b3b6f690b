/*
 * Downloads an APK update and hands it to the system installer, publishing progress as Compose
 * state. The caller sets loadDownloadUrl or loadTosKey and then calls downloadAPK, which picks the
 * HTTP path when a URL is present and otherwise fetches the object from a TOS bucket using
 * temporary credentials from tokenApi. Both paths write the file to the app's external Downloads
 * folder under MainActivity.APK_NAME, then build a FileProvider URI and launch the install intent.
 * Progress comes from an OkHttp network interceptor or from tosDataTransferListener, and all of it
 * goes through updateProgress into loadInfo. Caught errors are shown through snackbarState, and
 * the progress and upgrade flags are cleared.
 */
package com.teldabex.teacher.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldabex.teacher.MainActivity
import com.teldabex.teacher.data.api.RetrofitClient
import com.teldabex.teacher.data.tos.TosUploadCoordinator
import com.volcengine.tos.TOSV2ClientBuilder
import com.volcengine.tos.TosException
import com.volcengine.tos.comm.event.DataTransferListener
import com.volcengine.tos.comm.event.DataTransferType
import com.volcengine.tos.model.`object`.GetObjectV2Input
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds the state of the upgrade dialog: loadInfo for the progress bar and text, upgradeVisible
 * for the dialog itself, and the two download sources.
 */
class DownloadViewModel : ViewModel() {
    /**
     * Starts visible at 0 progress with an empty message, so a freshly shown dialog has an empty
     * bar.
     */
    private val _loadInfo = mutableStateOf(
        DownloadMessage(
            visible = true,
            progress = 0f,
            message = ""
        )
    )
    /**
     * Read-only view for the UI; all writes go through updateProgress.
     */
    val loadInfo: State<DownloadMessage> = _loadInfo

    /**
     * Partial update in which a null argument keeps the current value. For example,
     * updateProgress(visible = false) hides the bar but leaves progress and message as they were.
     * To blank the text, callers pass message = "" explicitly.
     */
    fun updateProgress(
        progress: Float? = null,
        visible: Boolean? = null,
        message: String? = null
    ) {
        // Builds a new DownloadMessage with copy instead of mutating the old one, so Compose sees
        // a new value and recomposes.
        _loadInfo.value = _loadInfo.value.copy(
            visible = visible ?: _loadInfo.value.visible,
            progress = progress ?: _loadInfo.value.progress,
            message = message ?: _loadInfo.value.message
        )
    }

    /**
     * Shows or hides the upgrade dialog; each download path sets it to false when it finishes or
     * fails.
     */
    var upgradeVisible by mutableStateOf(false)
    private var _loadTosKey by mutableStateOf("")
    var loadTosKey: String
        get() = _loadTosKey
        set(value) {
            // Trims whitespace, then strips one leading slash, because TOS object keys here are
            // used without one. For example, " /apk/app.apk" is stored as "apk/app.apk", while
            // "//a.apk" becomes "/a.apk" since only the first character is removed.
            var sanitized = value.trim()
            if (sanitized.startsWith("/")) {
                // 不能以/开头
                snackbarState.showMessage("文件格式有误～")
                Log.w("KeyValidation", "loadTosKey 不能以/开头，已自动移除")
                sanitized = sanitized.substring(1)
            }
            _loadTosKey = sanitized
        }
    /**
     * Takes priority over loadTosKey in downloadAPK whenever it is non-empty.
     */
    private var _loadDownloadUrl by mutableStateOf<String>("")
    var loadDownloadUrl: String
        get() = _loadDownloadUrl
        set(value) {
            _loadDownloadUrl = value
        }


    val snackbarState = SnackbarState()


    /**
     * Can be overridden through a JVM system property; it is passed with region to
     * TOSV2ClientBuilder.build, so the two need to refer to the same service region.
     */
    private var endpoint = System.getProperty("teacher.tos.endpoint", "tos-cn-beijing.volces.com")
    private var region = "cn-beijing"
    /**
     * Turns TOS transfer events into loadInfo updates for the TOS path; it fires while
     * output.content is being read in downloadApkByTos.
     */
    private val tosDataTransferListener = DataTransferListener { data ->
        when (data.type) {
            DataTransferType.DATA_TRANSFER_STARTED -> {
                updateProgress(
                    progress = 0f,
                    message = "开始下载...",
                    visible = true
                )
                Log.i("DataTransferListener", "data transfer started.")
            }

            DataTransferType.DATA_TRANSFER_RW -> {
                // The division is done on whole numbers first, so progress moves in whole-percent
                // steps. For example, 512 of 2048 bytes gives 25, which becomes 0.25f.
                val percentage = data.consumedBytes * 100 / data.totalBytes
                val percentageFloat = percentage / 100f
                updateProgress(
                    progress = percentageFloat,
                    message = "正在下载，请稍后...",
                    visible = true
                )
                Log.i(
                    "putObject",
                    String.format(
                        "data transfer, sends %d bytes once, has sent %d bytes, total bytes: %d",
                        data.rwOnceBytes, data.consumedBytes, data.totalBytes
                    )
                )
            }

            // On failure the bar keeps the fraction reached so far and switches the message to a
            // retry prompt.
            DataTransferType.DATA_TRANSFER_FAILED -> {
                val percentage = data.consumedBytes * 100 / data.totalBytes
                val percentageFloat = percentage / 100f
                updateProgress(
                    progress = percentageFloat,
                    message = "下载失败，请重试",
                    visible = true
                )
                Log.i(
                    "putObject",
                    String.format(
                        "data transfer failed, has sent bytes: %d, total bytes: %d",
                        data.consumedBytes, data.totalBytes
                    )
                )
            }

            // Success only logs here; the bar is set to 1f by downloadApkByTos once the file has
            // been fully written.
            DataTransferType.DATA_TRANSFER_SUCCEED -> Log.i(
                "putObject",
                String.format(
                    "data transfer finishes, has receiver bytes: %d, total bytes: %d",
                    data.consumedBytes, data.totalBytes
                )
            )
        }
    }

    /**
     * Runs on the IO dispatcher because both paths do blocking network and file work.
     */
    suspend fun downloadAPK(context: Context) {
        withContext(Dispatchers.IO) {
            // 优先使用HTTPS URL，其次才是TOS
            if (loadDownloadUrl.isNotEmpty()) {
                downloadApkByHttp(context, loadDownloadUrl)
            } else if (loadTosKey.isNotEmpty()) {
                downloadApkByTos(context)
            } else {
                // With neither source set, nothing is downloaded and the dialog and progress are
                // dismissed.
                snackbarState.showMessage("下载参数错误")
                updateProgress(visible = false)
                upgradeVisible = false
            }
        }
    }

    /**
     * Plain OkHttp download. All exceptions, including non-2xx responses, end in the catch below,
     * which reports the message and hides the dialog.
     */
    private suspend fun downloadApkByHttp(context: Context, url: String) {
        withContext(Dispatchers.IO) {
            try {
                updateProgress(progress = 0f, message = "开始下载...", visible = true)

                // 创建带拦截器的OkHttpClient来跟踪下载进度
                val client = OkHttpClient.Builder()
                    .addNetworkInterceptor { chain: Interceptor.Chain ->
                        val originalResponse = chain.proceed(chain.request())
                        // The network interceptor replaces the response body with
                        // ProgressResponseBody, so the reads in the copy loop below report
                        // bytesRead and contentLength. If contentLength is unknown (0 or less),
                        // progress stays at 0f. For example, 300 of 1200 bytes gives 25, which
                        // becomes 0.25f.
                        originalResponse.newBuilder()
                            .body(
                                ProgressResponseBody(
                                    originalResponse.body!!,
                                    { bytesRead, contentLength, done ->
                                        val progress =
                                            if (contentLength > 0) (bytesRead * 100 / contentLength) / 100f else 0f
                                        updateProgress(
                                            progress = progress,
                                            message = "正在下载，请稍后...",
                                            visible = true
                                        )
                                    })
                            )
                            .build()
                    }
                    .build()

                // A new client is built on each call, so the interceptor only affects this
                // download.
                val request = Request.Builder().url(url).build()

                // execute() blocks, which is fine on Dispatchers.IO; use closes the response and
                // its body when the block ends.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // Carries the HTTP status code into the snackbar text through the catch
                        // below.
                        throw IOException("下载失败: ${response.code}")
                    }

                    val downloadsDir =
                        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    val outputFile = File(downloadsDir, MainActivity.APK_NAME)
                    // Removes the APK from any earlier run before the new one is written to the
                    // same name.
                    if (outputFile.exists()) {
                        outputFile.delete()
                    }
                    FileOutputStream(outputFile).use { fileOutputStream ->
                        response.body?.byteStream()?.use { inputStream ->
                            val buffer = ByteArray(1024)
                            var bytesRead: Int

                            // Copies in 1 KB chunks until read returns -1 at end of stream; each
                            // read also drives the progress callback.
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                fileOutputStream.write(buffer, 0, bytesRead)
                            }
                        }
                    }

                    // Shows a full bar, waits 1.5 s, then resets progress to 0 and clears the
                    // message, so the next run starts from a blank state before the installer
                    // opens.
                    updateProgress(progress = 1f, message = "准备安装，请稍后..", visible = true)
                    delay(1500)
                    updateProgress(progress = 0f, visible = false, message = "")
                    upgradeVisible = false

                    // 安装APK
                    installApk(context, outputFile)
                }
            } catch (e: Exception) {
                // Runs for any exception in the download or copy; install failures are caught
                // inside installApk itself.
                Log.e("downloadApkByHttp", "HTTPS download failed", e)
                snackbarState.showMessage("下载失败: ${e.message}")
                updateProgress(visible = false)
                upgradeVisible = false
            }
        }
    }

    /**
     * Exposes the file as a content URI, which the installer needs instead of a file path. The
     * authority is the package name plus ".fileprovider" and has to match a FileProvider declared
     * for this app.
     */
    private fun installApk(context: Context, apkFile: File) {
        try {
            // 通过FileProvider获取APK的URI
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                apkFile
            )

            installApkWithUri(context, uri)
        } catch (e: Exception) {
            Log.e("installApk", "Installation failed", e)
            // Launched in viewModelScope because installApk is not a suspend function.
            viewModelScope.launch {
                snackbarState.showMessage("安装失败: ${e.message}")
            }
        }
    }

    private suspend fun downloadApkByTos(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                Log.i(
                    "downloadApk::params",
                    "${loadTosKey}"
                )
                // Supplies the bucket name and the STS version whose wireValue is sent when
                // requesting the token.
                val config = TosUploadCoordinator.resolveUploadConfig()
                val rawTokenResp =
                    RetrofitClient.tokenApi.getTosToken(config.stsVersion.wireValue)

                // A null response, null data or any code other than 200 aborts the download.
                // return@withContext skips the upgradeVisible reset at the end, which is why it is
                // cleared here.
                if (rawTokenResp == null || rawTokenResp.data == null || rawTokenResp.code != 200) {
                    snackbarState.showMessage("Token 获取失败")
                    updateProgress(visible = false)
                    upgradeVisible = false
                    Log.e("downloadApk::rawTokenResp", "Token 获取失败")
                    return@withContext
                } else {
                    // Builds a client from the temporary access key, secret key and session token
                    // returned by the token call.
                    val builder = TOSV2ClientBuilder()
                    val tosClient = builder.build(
                        region,
                        endpoint,
                        rawTokenResp.data.access_key,
                        rawTokenResp.data.secret_key,
                        rawTokenResp.data.token
                    )
                    val input: GetObjectV2Input = GetObjectV2Input().setBucket(config.bucket)
                        .setKey(loadTosKey)
                        .setDataTransferListener(tosDataTransferListener)

                    // use closes the object output and its content stream once the copy and
                    // install steps are done.
                    tosClient.getObject(input).use { output ->
                        Log.i("downloadApk::getObject", "output::$output")
                        // 创建目标文件
                        val downloadsDir =
                            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        val outputFile = File(downloadsDir, MainActivity.APK_NAME)
                        if (outputFile.exists()) {
                            outputFile.delete()
                        }
                        // 写入文件
                        FileOutputStream(outputFile).use { fileOutputStream ->
                            Log.i(
                                "downloadAPK::write stream",
                                "Begin to write APK to file. $fileOutputStream"
                            )
                            val buffer = ByteArray(1024)
                            var bytesRead: Int
                            // Reading output.content is what triggers the RW events handled by
                            // tosDataTransferListener.
                            while (output.content.read(buffer).also { bytesRead = it } != -1) {
                                fileOutputStream.write(buffer, 0, bytesRead)
                            }
                            Log.i(
                                "downloadAPK::write complete",
                                "APK file written to ${outputFile.absolutePath}"
                            )
                            // Same finish sequence as the HTTP path: full bar, a 1.5 s pause, then
                            // a reset before installing.
                            updateProgress(
                                progress = 1f,
                                message ="准备安装，请稍后..",
                                visible = true
                            )
                            delay(1500)
                            updateProgress(progress = 0f, visible = false, message = "")
                            upgradeVisible = false
                            // 在下载完成后安装APK
                            context.let {
                                // Builds the FileProvider URI inline with the same authority as
                                // installApk, but without installApk's own catch.
                                val uri: Uri = FileProvider.getUriForFile(
                                    it,
                                    it.packageName + ".fileprovider",
                                    outputFile
                                )
                                installApkWithUri(it, uri)
                            }

                        }
                    }

                }
            } catch (ex: TosException) {
                ex.printStackTrace()
                // A 404 means the object key is missing from the bucket, and it gets its own
                // not-found message.
                if (ex.statusCode == 404) {
                    Log.i(
                        "downloadAPK::TosException 404",
                        "The APK you want to download is not found $ex"
                    )
                    snackbarState.showMessage("下载失败，未找到对应的APK文件")
                    updateProgress(visible = false)
                    ex.printStackTrace()
                } else {
                    Log.i(
                        "downloadAPK::TosException",
                        "getObject failed"
                    )
                    snackbarState.showMessage("下载失败，服务器请求错误")
                    updateProgress(visible = false)
                }
                // Waits 2 s before upgradeVisible is cleared at the end of the method.
                delay(2000)
            } catch (e: UnknownHostException) {
                snackbarState.showMessage("网络异常，请检查您的网络连接")
                updateProgress(visible = false)
                delay(2000)
                Log.i("downloadAPK::UnknownHostException", e.stackTraceToString())
            } catch (e: IOException) {
                e.printStackTrace()
                Log.i("downloadAPK::IOException", "Error downloadAPK$e")
                snackbarState.showMessage("下载失败，请稍后重试")
                updateProgress(visible = false)
                delay(2000)
            }
            // Reached after a successful install hand-off and after each caught exception, but not
            // after the early token-failure return.
            upgradeVisible = false
        }
    }

    /**
     * Opens the system installer for the given content URI.
     */
    private fun installApkWithUri(context: Context, uri: Uri) {
        try {
            Log.d("installApkWithUri", uri.toString())
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                // The read grant lets the installer open the content URI. NEW_TASK is required
                // because the context passed in may not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setDataAndType(uri, "application/vnd.android.package-archive")
                putExtra(Intent.EXTRA_ALLOW_REPLACE, true)
            }

            // From API 26, if the app is not yet allowed to install packages, the settings screen
            // for that permission is opened. The installer intent is still started right after, so
            // both screens are launched one after the other.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!context.packageManager.canRequestPackageInstalls()) {
                    val permissionIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${context.packageName}")
                    }
                    context.startActivity(permissionIntent)
                }
            }
            context.startActivity(intent)
            // The status message is posted from viewModelScope because this function is not a
            // suspend function.
            viewModelScope.launch {
                snackbarState.showMessage("正在启动安装程序，请按照提示完成安装")
            }
        } catch (e: Exception) {
            Log.e("installApkWithUri", "Installation failed", e)
            viewModelScope.launch {
                snackbarState.showMessage("安装失败: ${e.message}")
            }
        }
    }


}
