/*
 * Builds a speech synthesis request body in which only input has no default, so callers may set
 * just the text.
 */
package com.garretia.app.network

data class TextToSpeechRequest(
    val model: String = "FunAudioLLM/CosyVoice2-0.5B",
    val input: String,
    val voice: String = "FunAudioLLM/CosyVoice2-0.5B:alex",
    val response_format: String = "mp3",
    val sample_rate: Int = 32000,
    val stream: Boolean = true,
    val speed: Double = 1.0,
    val gain: Double = 0.0
)
