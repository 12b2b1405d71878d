package com.garretia.app.model

/**
 * 智能体数据模型
 */
data class Agent(
    val id: String,
    val name: String,
    val description: String,
    val category: String = "精选",
    val userCount: String = "0",
    val creator: String = "",
    val iconEmoji: String = "🤖" // emoji图标
)
