/*
 * Builds one shared Retrofit stack for the API interfaces. The base URL comes from a system
 * property, with a fallback. Every call passes through a single DynamicInterceptor, and Gson
 * converts the JSON bodies. Each API proxy is created on first access and then reused.
 */
package com.teldabex.teacher.data.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    
    @Suppress("HardCodedStringLiteral")
    private val BASE_URL = System.getProperty("teacher.api.baseUrl", "https://helper.teacher-app.example/")
    
    // 动态拦截器实例
    private val dynamicInterceptor = DynamicInterceptor()
    
    // OkHttpClient 配置
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(dynamicInterceptor)
        .build()
    
    // Retrofit 配置
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    
    // API 服务
    val tokenApi: TokenApi by lazy {
        retrofit.create(TokenApi::class.java)
    }

    val frontierApi: FrontierApi by lazy {
        retrofit.create(FrontierApi::class.java)
    }
}
