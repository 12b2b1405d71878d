package com.garretia.app.network

/**
 * 令牌校验响应
 */
data class VerifyTokenResponse(
    val success: Boolean
)
