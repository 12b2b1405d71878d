package com.garretia.app.network

/**
 * 聊天请求
 */
data class ChatRequest(
    val model: String,
    val messages: List<Message>,
    val max_tokens: Int,
    val temperature: Double,
    val top_p: Double,
    val top_k: Int,
    val frequency_penalty: Double,
    val n: Int
)
