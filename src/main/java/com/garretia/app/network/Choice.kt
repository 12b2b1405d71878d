package com.garretia.app.network

/**
 * 非流式响应的一个候选回复
 */
data class Choice(
    val message: Message? = null
)
