/*
 * Handles a speech playback error by releasing the player, deleting its temporary audio file and
 * resuming the suspended caller.
 */
package com.garretia.app

import android.media.MediaPlayer
import android.util.Log
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class MainActivityPlayAudioErrorListener(
    private val activity: MainActivity,
    private val tempFile: File,
    private val cont: Continuation<Unit>
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.e(activity.TAG, "TTS播放错误: $what, $extra")
        mp.release()
        tempFile.delete()
        cont.resume(Unit)
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true
    }
}
