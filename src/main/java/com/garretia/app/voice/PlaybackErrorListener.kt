/*
 * Cleans up after a failed MediaPlayer playback and resumes the waiting coroutine whatever the
 * call state is.
 */
package com.garretia.app.voice

import android.media.MediaPlayer
import com.garretia.app.utils.LogManager
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PlaybackErrorListener(
    private val activity: VoiceCallActivity,
    private val tempFile: File,
    private val cont: Continuation<Unit>
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        activity.isTtsPlaying = false
        LogManager.e("VoiceCall", "TTS播放错误", mapOf("what" to what, "extra" to extra))
        mp.release()
        tempFile.delete()
        activity.mediaPlayer = null
        cont.resume(Unit) // 错误时也恢复
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true
    }
}
