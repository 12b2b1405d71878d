/*
 * Cleans up after MediaPlayer finishes playing, then resumes the waiting coroutine.
 */
package com.garretia.app.voice

import android.media.MediaPlayer
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PlaybackCompletionListener(
    private val activity: VoiceCallActivity,
    private val player: MediaPlayer,
    private val tempFile: File,
    private val cont: Continuation<Unit>
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        activity.isTtsPlaying = false
        player.release()
        tempFile.delete()
        activity.mediaPlayer = null
        // The coroutine resumes only while the call is still in AI_SPEAKING; in any other state
        // the continuation is not resumed.
        if (activity.state == VoiceCallActivity.CallState.AI_SPEAKING) {
            cont.resume(Unit)
        }
    }
}
