/*
 * Synthesizes audio for a queue item's segment text and returns the bytes, or null.
 */
package com.garretia.app

/**
 * 合成下一段 TTS 音频
 */
internal suspend fun MainActivity.synthesizeNextSegment(nextItem: MainActivity.TtsQueueItem): ByteArray? {
    // Leading and trailing whitespace is removed before synthesis.
    val textToRead = nextItem.segmentText.trim()
    return synthesizeOneSegment(textToRead)
}
