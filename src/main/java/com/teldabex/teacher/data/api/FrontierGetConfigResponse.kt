/*
 * Parsed config reply: status code, optional string payload and message.
 */
package com.teldabex.teacher.data.api

data class FrontierGetConfigResponse(
    val code: Int,
    val data: String?,
    val message: String? = null
)
