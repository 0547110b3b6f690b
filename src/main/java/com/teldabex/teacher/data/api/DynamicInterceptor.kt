/*
 * Adds client identity and tenant data to every outgoing OkHttp call, and logs both sides of the
 * exchange. intercept logs the incoming request, adds the X-Token and X-App-Id headers, and
 * appends tenant_id to the URL. It then logs the rebuilt request with the token masked, proceeds,
 * and passes the response to logResponse. token and tenantId are read on each call, so values
 * assigned between requests apply to the next one.
 */
package com.teldabex.teacher.data.api

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

class DynamicInterceptor : Interceptor {
    
    /**
     * While null, no X-Token header is added.
     */
    var token: String? = null
    /**
     * While null, no tenant_id query parameter is appended.
     */
    var tenantId: String? = null
    
    /**
     * Sent on every request as the X-App-Id header in decimal text.
     */
    @Suppress("HardCodedStringLiteral")
    private var appId = 8 // 默认为 8

    /**
     * Each entry is matched as a case-insensitive substring of the full request URL, query
     * included; a match logs only the response body's length.
     */
    private val sensitivePathKeywords = listOf(
        "/api/infra/kms/tos_token/get",
        "/api/infra/kms/frontier/get_config"
    )
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // 添加请求日志
        logRequestInfo(originalRequest)
        
        // 构建新的请求
        val requestBuilder = originalRequest.newBuilder()
        
        // 添加 X-Token 请求头
        token?.let { 
            requestBuilder.addHeader("X-Token", it)
        }
        
        // 添加 X-App-Id 请求头
        requestBuilder.addHeader("X-App-Id", appId.toString())
        
        val newRequest = requestBuilder.build()
        
        // 动态添加 tenant_id 到 URL 参数
        val urlBuilder = newRequest.url.newBuilder()
        // addQueryParameter appends rather than replaces: .../x?a=1 with tenantId t1 becomes
        // .../x?a=1&tenant_id=t1.
        tenantId?.let { 
            urlBuilder.addQueryParameter("tenant_id", it)
        }
        
        val finalRequest = newRequest.newBuilder()
            .url(urlBuilder.build())
            .build()
        
        // 记录最终请求信息
        logFinalRequest(finalRequest)
        
        val response = chain.proceed(finalRequest)
        
        // 记录响应信息，并返回重新包装 body 后的响应
        return logResponse(response, finalRequest)
    }

    private fun logRequestInfo(request: Request) {
        Log.i("Retrofit", "------------------------------------")
        // Only GET query parameters and POST bodies are printed; other methods log just the
        // separator line.
        if (request.method == "GET") {
            val params = request.url.queryParameterNames.map { name ->
                "$name=${request.url.queryParameter(name)}"
            }
            Log.i("Retrofit", "Request Parameters: ${params.joinToString("&")}")
        }
        
        if (request.method == "POST") {
            request.body?.let { body ->
                val buffer = Buffer()
                // The body is copied into a local buffer so it can be printed as UTF-8 text.
                body.writeTo(buffer)
                Log.i("Retrofit", "Request Body: ${buffer.readUtf8()}")
            }
        }
    }

    private fun logFinalRequest(request: Request) {
        Log.i("Retrofit", "Request URL: ${request.url}")
        Log.i("Retrofit", "Request Method: ${request.method}")
        // X-Token 不写入日志
        val loggedHeaders = request.headers.newBuilder().apply {
            if (request.header("X-Token") != null) set("X-Token", "<redacted>")
        }.build()
        Log.i("Retrofit", "Request Headers: $loggedHeaders")
    }

    private fun logResponse(response: Response, request: Request): Response {
        val responseBody = response.body
        // string() consumes and closes the body, so the original response cannot be returned as
        // is; both branches below wrap the same text in a new body.
        val responseBodyString = responseBody?.string()
        
        Log.i("Retrofit", "Response Code: ${response.code}")
        Log.i("Retrofit", "Response Message: ${response.message}")
        Log.i("Retrofit", "Response Headers: ${response.headers}")
        val requestUrl = request.url.toString()
        val isSensitive = sensitivePathKeywords.any { requestUrl.contains(it, ignoreCase = true) }
        if (isSensitive) {
            // A null body logs len=0 and is rebuilt as an empty body.
            val len = responseBodyString?.length ?: 0
            Log.i("Retrofit", "Response Body: <redacted> len=$len")
            Log.i("Retrofit", "------------------------------------")
            // 将响应 body 重新包装回去
            val newResponseBody = ResponseBody.create(responseBody?.contentType(), responseBodyString ?: "")
            return response.newBuilder().body(newResponseBody).build()
        }
        
        Log.i("Retrofit", "Response Body: $responseBodyString")
        Log.i("Retrofit", "------------------------------------")
        
        // 将响应 body 重新包装回去
        val newResponseBody = ResponseBody.create(responseBody?.contentType(), responseBodyString ?: "")
        return response.newBuilder().body(newResponseBody).build()
    }
}
