package com.garretia.app.model

/**
 * 对话信息
 */
data class Conversation(
    val id: String = System.currentTimeMillis().toString(),
    val title: String = "新对话",
    val lastMessage: String = "",
    val lastTime: Long = System.currentTimeMillis(),
    val isNew: Boolean = true
)
