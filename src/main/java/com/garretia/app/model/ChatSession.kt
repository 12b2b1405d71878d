package com.garretia.app.model

/**
 * 聊天会话数据模型
 */
data class ChatSession(
    val id: Long = 0,
    val userId: Long = 1L,
    val title: String = "新对话",
    val createdAt: String = "",
    val updatedAt: String = "",
    val messageCount: Int = 0
)
