/*
 * Checks hold-to-talk in MainActivity by feeding the microphone through ShadowAudioRecord with a
 * Microphone source, which gives either speech made by espeak-ng, silence or an error code. A test
 * presses the voice button, waits until the source has handed over all its samples and then
 * releases the button. Recognition then goes to the server started by StubServer. The tests check
 * the rows in main.messages, the spectrum view and the button's state.
 */
package com.garretia.app

import android.Manifest
import android.media.AudioRecord
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** J12: hold-to-talk in the chat screen, the microphone fed through ShadowAudioRecord, recognition by the stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    /**
     * Recording needs the audio permission granted up front, because there is no user present to
     * answer a prompt.
     */
    @Before fun start() {
        StubServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Removes the source so that the next test does not read this test's microphone.
     */
    @After fun clearMicrophone() = ShadowAudioRecord.clearSource()

    private fun idleUntil(what: String, done: () -> Boolean) = idleUntil(what, Duration.ofMillis(50), done)

    /** English speech from espeak-ng as 16 kHz mono 16-bit PCM. */
    private fun speech(text: String): ShortArray {
        // The text is passed as the shell's $1 rather than spliced into the command, so quotes or
        // spaces in it are not parsed by the shell. espeak-ng's WAV is piped into sox, which
        // writes raw 16 kHz mono signed 16-bit samples.
        val p = ProcessBuilder("sh", "-c",
            "espeak-ng -v en-us --stdout \"$1\" | sox -t wav - -r 16000 -c 1 -b 16 -e signed -t raw -", "sh", text).start()
        val bytes = p.inputStream.readBytes()
        check(p.waitFor() == 0 && bytes.isNotEmpty()) { "espeak-ng/sox failed" }
        // Two little-endian bytes make each sample; an odd trailing byte is dropped by the
        // division.
        return ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    /** The microphone: gives [pcm] in real-time-sized reads, then silence; [failWith] answers every read instead. */
    private class Microphone(val pcm: ShortArray, private val failWith: Int = 0) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Written on the recording thread and read by the test thread inside idleUntil.
         */
        @Volatile var position = 0
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Every read returns the error code, so recording fails from its first read.
            if (failWith != 0) return failWith
            // At most 1600 samples, 100 ms at 16 kHz, per read. After the speech the rest is
            // filled with zeros, and n is always returned, so the recorder never sees an end. For
            // 2000 samples the first read gives 1600 and the second gives 400 plus 1200 zeros.
            val n = minOf(sizeInShorts, 1600)
            val take = minOf(n, pcm.size - position).coerceAtLeast(0)
            System.arraycopy(pcm, position, audioData, offsetInShorts, take)
            audioData.fill(0, offsetInShorts + take, offsetInShorts + n)
            position += take
            Thread.sleep(5)
            return n
        }
    }

    private fun touch(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    private fun rowTexts(main: MainActivity) = main.messages.map { it.content }

    @Test
    fun heldButtonRecognizesSpeechAndSendsItToTheAi() {
        val mic = Microphone(speech("hello world"))
        ShadowAudioRecord.setSource(mic)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<TextView>(R.id.voiceButton)

        touch(button, MotionEvent.ACTION_DOWN)
        // The button is released only after every sample has been read, so the whole phrase is in
        // the recording.
        idleUntil("speech recorded") { mic.position == mic.pcm.size }
        assertEquals(View.VISIBLE, main.spectrumView.visibility)
        assertTrue(main.spectrumView.rms > 0)
        touch(button, MotionEvent.ACTION_UP)
        assertEquals(false, button.isEnabled)

        // Two rows are expected: the recognized text sent by the user, then the reply.
        idleUntil("answer") { rowTexts(main).size == 2 && rowTexts(main)[1].startsWith("You said") }
        assertEquals(listOf("hello world", "You said: \"hello world\". That is 2 words."), rowTexts(main))
        assertTrue(button.isEnabled)
        assertEquals("按住说话", button.text.toString())
        assertEquals(View.GONE, main.spectrumView.visibility)
    }

    @Test
    fun silenceIsRejectedByRecognitionAndTheButtonComesBack() {
        // 16000 zero samples are one second of silence; no message may be added for it.
        val mic = Microphone(ShortArray(16000))
        ShadowAudioRecord.setSource(mic)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<TextView>(R.id.voiceButton)
        touch(button, MotionEvent.ACTION_DOWN)
        idleUntil("silence recorded") { mic.position == 16000 }
        touch(button, MotionEvent.ACTION_UP)
        assertEquals("识别中…", button.text.toString())
        idleUntil("button restored") { button.isEnabled }
        assertEquals("按住说话", button.text.toString())
        assertTrue(main.messages.isEmpty())
    }

    @Test
    fun microphoneFailureIsReportedAndTheButtonComesBack() {
        // No samples and an error on every read; exactly one warning row is expected.
        ShadowAudioRecord.setSource(Microphone(ShortArray(0), failWith = AudioRecord.ERROR_INVALID_OPERATION))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<TextView>(R.id.voiceButton)
        touch(button, MotionEvent.ACTION_DOWN)
        idleUntil("error shown") { main.messages.isNotEmpty() }
        assertTrue(main.messages.single().content, main.messages.single().content.startsWith("⚠ 录音异常"))
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, main.spectrumView.visibility)
    }
}
