package com.teldabex.teacher.model

//TOS Token的实体类
data class TokenData(
    val access_key: String,
    val left_time: String,
    val secret_key: String,
    val token: String
)
