/*
 * Request body that names one config entry by its key.
 */
package com.teldabex.teacher.data.api

data class FrontierGetConfigRequest(
    val configKey: String
)
