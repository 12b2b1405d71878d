/*
 * Plays the current audio while the next queue item is synthesized at the same time, then hands
 * the next audio and its text back through the two shared refs.
 */
package com.garretia.app

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 在当前音频播放的同时，异步合成下一段并等待合成完成
 */
internal suspend fun MainActivity.processTtsPreSynth(
    audioBytes: ByteArray,
    preSynthAudio: Ref.ObjectRef<ByteArray?>,
    preSynthText: Ref.ObjectRef<String?>,
    nextItem: MainActivity.TtsQueueItem
) {
    // coroutineScope returns only after the async child finishes, and a failure in either child
    // cancels the other.
    coroutineScope {
        val preSynth = async { synthesizeNextSegment(nextItem) }

        playAudioBytesAndWait(audioBytes)

        val nextAudio = preSynth.await()
        // When synthesis yields null, both refs keep whatever they held before.
        if (nextAudio != null) {
            preSynthAudio.element = nextAudio
            preSynthText.element = nextItem.segmentText
        }
    }
}
