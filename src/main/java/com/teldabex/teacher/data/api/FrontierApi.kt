/*
 * Declares a suspending JSON POST for Frontier config, whose response body the interceptor logs
 * only by length.
 */
package com.teldabex.teacher.data.api

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface FrontierApi {
    @Headers("Content-Type: application/json")
    @POST("api/infra/kms/frontier/get_config")
    suspend fun getConfig(@Body body: FrontierGetConfigRequest): FrontierGetConfigResponse
}
