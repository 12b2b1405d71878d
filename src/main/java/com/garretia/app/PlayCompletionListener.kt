/*
 * When playback ends, frees the player, deletes the temporary file and resumes the suspended
 * caller.
 */
package com.garretia.app

import android.media.MediaPlayer
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class PlayCompletionListener(
    private val tempFile: File,
    private val cont: Continuation<Unit>
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        // Resuming last means the waiting code continues only after the player and file are
        // released.
        mp.release(); tempFile.delete(); cont.resume(Unit)
    }
}
