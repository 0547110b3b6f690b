/*
 * Response wrapper pairing a status code with the TOS token payload.
 */
package com.teldabex.teacher.model

data class TosTokenResponse(
    val code: Int,
    val data: TokenData,
)
