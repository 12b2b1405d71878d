package com.garretia.app.network

/**
 * 流式响应增量消息
 */
data class DeltaMessage(
    val role: String? = null,
    val content: String? = null
)
