/*
 * Drives VoiceCallActivity and VoiceRecognitionActivity with speech from espeak-ng and sox, fed
 * through a Mic source that runs at twenty times real time. waitFor moves the main looper's clock
 * forward in 100 ms steps, so timers and playback advance. A WAV-aware provider for
 * ShadowMediaPlayer gives each played reply its real length. The call test follows one turn
 * through listening, answering and speaking back to listening. It then ends the call and checks
 * the local log and the log file written by the server.
 */
package com.garretia.app.voice

import android.Manifest
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import com.garretia.app.R
import com.garretia.app.StubServer
import com.garretia.app.utils.LogManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class VoiceScreensTest {

    /** The microphone: the given PCM once, then silence, at 20x real time. */
    private class Mic(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
        /**
         * pos grows by the full read size even past the end, so spoken becomes true once the last
         * part of the speech has been read. reads lets a test see that reading has started again.
         */
        @Volatile var pos = 0
        val reads = AtomicInteger()
        override fun readInByteArray(buf: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            // 16 kHz 16-bit mono is 32 bytes per ms, so sleeping size/640 ms runs at 20x real
            // time; for example, 3200 bytes, which is 100 ms of audio, sleeps 5 ms.
            Thread.sleep(maxOf(1, size / 640).toLong())
            buf.fill(0, off, off + size)
            val n = minOf(size, maxOf(0, pcm.size - pos))
            // Once pos passes the end, n is 0 and the offset is capped at the array size, so the
            // copy stays in bounds and the buffer stays zeroed.
            System.arraycopy(pcm, pos.coerceAtMost(pcm.size), buf, off, n)
            pos += size
            reads.incrementAndGet()
            return size
        }
        val spoken get() = pos >= pcm.size
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /** Spoken English as 16 kHz mono 16-bit PCM (espeak-ng, then sox). */
    private fun speech(text: String): ByteArray {
        val wav = File.createTempFile("speech", ".wav")
        val raw = File.createTempFile("speech", ".raw")
        try {
            run("espeak-ng", "-v", "en-us+m3", "-s", "140", "-w", wav.path, text)
            run("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.path)
            return raw.readBytes()
        } finally {
            wav.delete(); raw.delete()
        }
    }

    /**
     * Merges stderr and reads all output before waitFor, so a chatty process cannot block on a
     * full pipe; the output goes into the failure message.
     */
    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${cmd[0]} failed: $out" }
    }

    private fun mic(pcm: ByteArray) = Mic(pcm).also { ShadowAudioRecord.setSource(it) }

    /** Idles the main looper (its clock runs 100 ms per step) until the condition holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** A played clip lasts as long as its WAV data says. */
    private fun playerReportsWavLengths(played: MutableList<Int>) =
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val bytes = File(ReflectionHelpers.getField<String>(source, "dataSource")).readBytes()
            // The byte rate sits at offset 28 of the 44-byte WAV header. For example, at 32000
            // bytes/s a 16044-byte file lasts 16000 * 1000 / 32000 = 500 ms, and the shadow player
            // completes once its clock has run that long.
            val byteRate = ByteBuffer.wrap(bytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val ms = ((bytes.size - 44) * 1000L / byteRate).toInt()
            played.add(ms)
            ShadowMediaPlayer.MediaInfo(ms, 0)
        }

    @Test
    fun callTurnIsHeardAnsweredSpokenAndListensAgain() {
        val played = mutableListOf<Int>()
        playerReportsWavLengths(played)
        val mic = mic(speech("what is the weather today"))
        val activity = Robolectric.buildActivity(VoiceCallActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.statusText)

        // The call listens as soon as the activity is created, so it hears the speech without any
        // press. A played clip means the reply has come back and is being spoken.
        waitFor("the reply is played") { played.isNotEmpty() }
        assertEquals(VoiceCallActivity.CallState.AI_SPEAKING, activity.state)
        assertTrue(activity.isTtsPlaying)
        assertTrue(status.text.toString(), status.text.startsWith("You said: \"") && status.text.contains("weather"))
        assertTrue(played[0] > 500)

        // When the clip has finished, the player is released, mediaPlayer becomes null and the
        // call listens again.
        waitFor("listening again") { activity.state == VoiceCallActivity.CallState.LISTENING && !activity.isTtsPlaying }
        assertEquals(null, activity.mediaPlayer)
        val reads = mic.reads.get()
        // More than three new reads show the microphone really resumed, not only the state.
        waitFor("the microphone is read again") { mic.reads.get() > reads + 3 }
        assertEquals("正在聆听...", status.text.toString())
        assertNotEquals("00:00", activity.findViewById<TextView>(R.id.callTimer).text.toString())

        // The file's length is taken before hanging up, so only bytes written after it are
        // searched for the call's end.
        val serverLog = File(System.getProperty("stubs.dir") ?: "stubs", ".run/logs.txt")
        val logged = if (serverLog.exists()) serverLog.length() else 0L
        activity.findViewById<android.view.View>(R.id.endCallButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(VoiceCallActivity.CallState.ENDED, activity.state)
        assertTrue(LogManager.getLocalLogs(), LogManager.getLocalLogs().contains("[INFO/VoiceCall] 语音通话结束"))
        waitFor("the log server has the call's end") {
            serverLog.length() > logged && serverLog.readBytes().drop(logged.toInt()).toByteArray()
                .toString(Charsets.UTF_8).contains("VoiceCall: 语音通话结束")
        }
    }

    /**
     * The label changes on press, and the button is released only after all the speech has been
     * read. The wait ends when the label returns, which follows the recognition result.
     */
    private fun holdToTalk(pcm: ByteArray): VoiceRecognitionActivity {
        val mic = mic(pcm)
        val activity = Robolectric.buildActivity(VoiceRecognitionActivity::class.java).setup().get()
        val button = activity.voiceButton
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals("松开结束", button.text.toString())
        waitFor("the speech is recorded") { mic.spoken }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitFor("the button is reset") { button.text.toString() == "按住说话" }
        return activity
    }

    @Test
    fun recognitionScreenShowsTheRecognizedText() {
        val result = holdToTalk(speech("what is the weather today")).findViewById<TextView>(R.id.resultTextView)
        assertTrue(result.text.toString(), result.text.contains("weather"))
    }

    @Test
    fun failedRecognitionResetsTheButton() {
        // 32000 zero bytes are one second of silence, for which the server returns the quality
        // error shown in the result.
        val result = holdToTalk(ByteArray(32000)).findViewById<TextView>(R.id.resultTextView)
        assertEquals("识别失败: speech quality error.", result.text.toString())
    }
}
