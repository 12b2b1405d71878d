package com.garretia.app.network

/**
 * 聊天响应
 */
data class ChatResponse(
    val choices: List<Choice>
)
