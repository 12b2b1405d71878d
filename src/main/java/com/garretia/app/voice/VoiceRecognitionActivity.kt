/*
 * Push-to-talk speech recognition. Pressing the button starts 16 kHz mono 16-bit PCM capture on an
 * IO coroutine, which appends the audio into audioBuffer. Releasing the button clears isRecording
 * and calls recognize. recognize waits for the capture job, fetches an access token over HTTP,
 * then posts the base64 audio as JSON to the recognition server and shows either the first result
 * or an error text. The volatile isRecording flag is the only signal between the touch handler and
 * the capture loop, and isRecognizing blocks a new press until showResult runs.
 */
package com.garretia.app.voice

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.garretia.app.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/**
 * 按住说话：松开后获取Token并调用百度语音识别，显示识别结果
 */
class VoiceRecognitionActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "VoiceRecognition"
        private const val REQUEST_RECORD_AUDIO = 2002
        /**
         * Used both for the recorder and for the request's rate field, so the declared rate always
         * matches the captured audio.
         */
        private const val SAMPLE_RATE = 16000
    }

    lateinit var voiceButton: Button
    private lateinit var resultTextView: TextView

    private val gson = Gson()
    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Written by the capture coroutine on an IO thread and read on the main thread only after
     * recordJob has been joined; reset at the start of each recording.
     */
    private val audioBuffer = ByteArrayOutputStream()
    private var recordJob: Job? = null
    /**
     * Volatile so that the capture loop on the IO thread sees the false written by stopRecognition
     * on the main thread and leaves its read loop.
     */
    @Volatile
    private var isRecording = false
    /**
     * Set when recognition begins and cleared only in showResult; while it is set,
     * startRecognition ignores presses.
     */
    private var isRecognizing = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_recognition)
        voiceButton = findViewById(R.id.voiceButton)
        resultTextView = findViewById(R.id.resultTextView)

        // Up and cancel stop and recognize only if a recording really started, so a press that
        // only asked for permission, or whose recorder failed to start, triggers no recognition.
        // Returning true consumes every touch event.
        voiceButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startRecognition()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isRecording) {
                    stopRecognition()
                    recognize()
                }
            }
            true
        }
    }

    private fun startRecognition() {
        if (isRecognizing) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        // The AudioRecord buffer is at least 3200 bytes, which is 100 ms of audio: 16000 samples/s
        // × 2 bytes × 0.1 s.
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 3200))
        // startRecording throws IllegalStateException if the recorder could not be initialized;
        // the recorder is then released and the press ends without setting isRecording.
        try {
            recorder.startRecording()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "录音启动失败", e)
            recorder.release()
            resultTextView.text = "录音失败: ${e.message}"
            return
        }
        audioBuffer.reset()
        isRecording = true
        voiceButton.text = "松开结束"
        // Each read fills up to 3200 bytes, and a negative count is an error code that ends the
        // loop. The recorder is stopped and released on this same coroutine after the loop, so no
        // other thread touches it.
        recordJob = lifecycleScope.launch(Dispatchers.IO) {
            val buf = ByteArray(3200)
            while (isRecording) {
                val n = recorder.read(buf, 0, buf.size)
                if (n < 0) break
                audioBuffer.write(buf, 0, n)
            }
            recorder.stop()
            recorder.release()
        }
    }

    /** 停止录音（可重复调用） */
    fun stopRecognition() {
        isRecording = false
    }

    private fun recognize() {
        isRecognizing = true
        voiceButton.text = "识别中..."
        lifecycleScope.launch {
            // Joining first guarantees that the last chunk has been written and the recorder
            // released before the buffer is read.
            recordJob?.join()
            val audio = audioBuffer.toByteArray()
            Log.d(TAG, "录音结束: ${audio.size}字节")
            // An empty capture, such as a release right after the press, ends here without any
            // network call.
            if (audio.isEmpty()) {
                showResult("没有录到声音")
                return@launch
            }
            // fetchToken's callback runs on the main thread, and the request is launched in a new
            // coroutine because sendAudioToBaidu suspends.
            fetchToken { token, error ->
                if (token == null) {
                    showResult("获取Token失败: $error")
                } else {
                    lifecycleScope.launch { showResult(sendAudioToBaidu(audio, token)) }
                }
            }
        }
    }

    /**
     * Every outcome of a recognition, success or failure, passes through here, which is what
     * clears isRecognizing.
     */
    private fun showResult(text: String) {
        resultTextView.text = text
        isRecognizing = false
        resetVoiceButton()
    }

    /** 获取识别Token，结果经 deliverToken / deliverError 回到主线程 */
    private fun fetchToken(callback: (String?, String?) -> Unit) {
        // With no token, the error text falls back in order. For example, a body
        // {"error":"invalid_client"} gives "invalid_client", and a 401 with neither field gives
        // "HTTP 401". Network failures and malformed JSON land in the catch and report the
        // exception message.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url("https://api.example/baidu-token.php").get().build()
                okHttp.newCall(request).execute().use { response ->
                    val json = response.body?.string()?.let { gson.fromJson(it, JsonObject::class.java) }
                    // A JSON null access_token counts as missing, not as a token.
                    val token = json?.get("access_token")?.takeIf { !it.isJsonNull }?.asString
                    withContext(Dispatchers.Main) {
                        if (token != null) {
                            deliverToken(callback, token)
                        } else {
                            val error = json?.get("error_description")?.asString
                                ?: json?.get("error")?.asString
                                ?: "HTTP ${response.code}"
                            deliverError(callback, error)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取Token异常", e)
                withContext(Dispatchers.Main) { deliverError(callback, e.message ?: "未知异常") }
            }
        }
    }

    /** 百度语音识别，返回要显示的文字 */
    private suspend fun sendAudioToBaidu(audio: ByteArray, token: String): String = withContext(Dispatchers.IO) {
        try {
            val body = JsonObject().apply {
                addProperty("format", "pcm")
                addProperty("rate", SAMPLE_RATE)
                addProperty("channel", 1)
                addProperty("cuid", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                addProperty("token", token)
                // NO_WRAP keeps the base64 on one line; len carries the raw PCM byte count, not
                // the encoded length.
                addProperty("speech", Base64.encodeToString(audio, Base64.NO_WRAP))
                addProperty("len", audio.size)
                addProperty("dev_pid", 1537)
            }
            val request = Request.Builder()
                .url("https://vop.baidu.com/server_api")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            okHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use "识别失败: 服务器错误 ${response.code}"
                val json = gson.fromJson(response.body?.string(), JsonObject::class.java)
                    ?: return@use "识别失败: 响应为空"
                val results = json.get("result")?.takeIf { it.isJsonArray }?.asJsonArray
                if (json.get("err_no")?.asInt == 0 && results != null && results.size() > 0) {
                    results[0].asString
                } else {
                    "识别失败: ${json.get("err_msg")?.asString ?: "未识别到内容"}"
                }
            }
        } catch (e: Exception) {
            // Exceptions are turned into text, so the caller always receives a string to display.
            Log.e(TAG, "识别异常", e)
            "识别异常: ${e.message}"
        }
    }

    override fun onDestroy() {
        // Clearing the flag lets the capture loop end and release the microphone if the activity
        // is destroyed while the button is still held.
        stopRecognition()
        super.onDestroy()
    }
}
