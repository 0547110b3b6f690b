/*
 * Resolves the upload target and credentials. resolveUploadConfig asks the config endpoint for the
 * upload config key and returns its bucket and STS version. On a bad response or any Exception it
 * returns the build-time bucket with V1 instead of throwing. The chosen StsVersion is then passed
 * to fetchTosTokens, whose wireValue selects the token request version. Errors there are not
 * caught and reach the caller.
 */
package com.teldabex.teacher.data.tos

import android.util.Log
import com.teldabex.teacher.BuildConfig
import com.teldabex.teacher.data.api.FrontierGetConfigRequest
import com.teldabex.teacher.data.api.RetrofitClient
import com.teldabex.teacher.model.TokenData
import org.json.JSONObject

/**
 * TOS 上传协调器
 * - 统一从 Frontier 拉取上传配置（bucket + stsVersion）
 * - 按版本拉取 STS Token
 */
object TosUploadCoordinator {
    private const val TAG = "TOS Upload Coordinator"
    /**
     * Config key sent in the request body; the response data is then read as a JSON object string.
     */
    private const val CONFIG_KEY = "tos_upload_config"

    suspend fun resolveUploadConfig(): TosUploadConfig {
        // Used whenever the config cannot be read: the build-time bucket with V1 tokens.
        val fallback = TosUploadConfig(bucket = BuildConfig.BUCKET, stsVersion = StsVersion.V1)
        // Appears only in the log line; the request itself goes through frontierApi.
        val configUrl = "https://api.service.example/api/infra/kms/frontier/get_config"
        Log.i(TAG, "fetchTosUploadConfig begin url=$configUrl")
        return try {
            val resp = RetrofitClient.frontierApi.getConfig(
                body = FrontierGetConfigRequest(configKey = CONFIG_KEY)
            )
            Log.i(TAG, "fetchTosUploadConfig resp code=${resp.code} dataLen=${resp.data?.length ?: 0}")
            // A non-200 code or null or blank data returns the fallback without trying to parse.
            if (resp.code != 200 || resp.data.isNullOrBlank()) {
                Log.w(
                    TAG,
                    "fetchTosUploadConfig failed, fallback bucket=${fallback.bucket} sts=${fallback.stsVersion} err=bad_response"
                )
                fallback
            } else {
                // Malformed JSON throws here and is caught below, which also yields the fallback.
                val json = JSONObject(resp.data)
                // A missing key and a blank value both fall back, e.g. {"bucket":""} gives
                // BuildConfig.BUCKET.
                val bucket = json.optString("bucket", fallback.bucket).ifBlank { fallback.bucket }
                // A missing key yields null and therefore V1; "V2" or "v2" gives V2.
                val stsVersion = StsVersion.fromWireValue(json.optString("stsVersion", null))
                Log.i(TAG, "fetchTosUploadConfig OK bucket=$bucket sts=$stsVersion")
                TosUploadConfig(bucket = bucket, stsVersion = stsVersion)
            }
        } catch (e: Exception) {
            Log.w(
                TAG,
                "fetchTosUploadConfig failed, fallback bucket=${fallback.bucket} sts=${fallback.stsVersion} err=${e.javaClass.simpleName}:${e.message}"
            )
            fallback
        }
    }

    suspend fun fetchTosTokens(stsVersion: StsVersion): TokenData {
        val url = when (stsVersion) {
            StsVersion.V1 -> "https://api.service.example/api/infra/kms/tos_token/get"
            StsVersion.V2 -> "https://api.service.example/api/infra/kms/tos_token/get?version=v2"
        }
        // This url only feeds the log; the request version is stsVersion.wireValue, so V1 passes
        // null and V2 passes "v2".
        Log.i(TAG, "fetchTosTokens begin sts=$stsVersion url=$url")
        val response = RetrofitClient.tokenApi.getTosToken(version = stsVersion.wireValue)
        // Logs only the first 8 access key characters and the token length rather than the full
        // values.
        Log.i(
            TAG,
            "fetchTosTokens OK ak_prefix=${response.data.access_key.take(8)} token_len=${response.data.token.length}"
        )
        return response.data
    }
}
