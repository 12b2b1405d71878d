/*
 * Plays synthesized speech by handing the bytes to playAudioBytes.
 */
package com.garretia.app.voice

/**
 * 播放合成的音频
 */
suspend fun VoiceCallActivity.playSynthesizedAudio(audioBytes: ByteArray) {
    playAudioBytes(audioBytes)
}
