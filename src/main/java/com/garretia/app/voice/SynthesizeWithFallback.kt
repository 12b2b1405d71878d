/*
 * Requests speech from the DouBao TTS service with a fixed model and voice and returns the raw
 * audio bytes. It returns null on an HTTP failure, a missing or empty body, or any thrown
 * exception.
 */
package com.garretia.app.voice

import com.garretia.app.network.DouBaoTtsRequest
import com.garretia.app.utils.LogManager

/**
 * 使用回退TTS合成语音
 */
suspend fun VoiceCallActivity.synthesizeWithFallback(text: String): ByteArray? {
    return try {
        val request = DouBaoTtsRequest("tts-pro", text, "zh-CN-XiaoxiaoNeural", null)
        val response = douBaoTtsService.synthesizeSpeech(request)
        if (response.isSuccessful) {
            val audioBytes = response.body()?.bytes()
            // An empty byte array counts as failure, so callers never receive zero-length audio.
            if (audioBytes != null && audioBytes.isNotEmpty()) {
                LogManager.d("VoiceCall", "回退TTS合成成功", mapOf("size" to audioBytes.size))
                audioBytes
            } else {
                LogManager.w("VoiceCall", "回退TTS音频为空")
                null
            }
        } else {
            LogManager.e("VoiceCall", "回退TTS合成失败", mapOf("code" to response.code()))
            null
        }
    } catch (e: Exception) {
        LogManager.e("VoiceCall", "回退TTS异常", e.message ?: "")
        null
    }
}
