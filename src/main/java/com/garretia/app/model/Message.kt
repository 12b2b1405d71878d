package com.garretia.app.model

/**
 * 聊天消息模型
 */
data class Message(
    var content: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    // 会话ID
    var sessionId: Long = 0L
)
