/*
 * Plays fallback TTS audio by handing the bytes to playAudioBytes.
 */
package com.garretia.app.voice

/**
 * 播放回退TTS音频
 */
suspend fun VoiceCallActivity.playFallbackAudio(fallbackBytes: ByteArray) {
    playAudioBytes(fallbackBytes)
}
