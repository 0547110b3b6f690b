/*
 * Declares a suspending GET for temporary TOS credentials; Retrofit leaves a null version out of
 * the query string.
 */
package com.teldabex.teacher.data.api

import com.teldabex.teacher.model.TosTokenResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface TokenApi {
    @GET("api/infra/kms/tos_token/get")
    suspend fun getTosToken(@Query("version") version: String? = null): TosTokenResponse
}
