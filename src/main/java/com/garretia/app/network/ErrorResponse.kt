package com.garretia.app.network

/**
 * 错误详情
 */
data class ErrorResponse(
    val message: String,
    val type: String
)
