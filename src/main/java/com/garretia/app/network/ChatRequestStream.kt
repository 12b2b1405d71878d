package com.garretia.app.network

/**
 * 聊天请求（支持流式/非流式）
 */
data class ChatRequestStream(
    val model: String,
    val messages: List<Message>,
    val max_tokens: Int,
    val temperature: Double,
    val top_p: Double,
    val top_k: Int,
    val frequency_penalty: Double,
    val n: Int,
    val stream: Boolean = true
)
