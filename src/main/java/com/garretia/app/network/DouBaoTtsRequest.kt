package com.garretia.app.network

/**
 * TTS 请求体
 */
data class DouBaoTtsRequest(
    val model: String = "tts-pro",
    val input: String,
    val voice: String = "京腔小爷",
    val emotion: String? = null
)
