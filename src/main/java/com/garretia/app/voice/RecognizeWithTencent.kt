/*
 * Sends recorded PCM audio as Base64 inside a JSON body to an ASR endpoint through OkHttp and
 * returns the recognized text. Every failure path returns null after logging: an HTTP error, an
 * empty or unparsable body, a non-zero code, blank text or any thrown exception.
 */
package com.garretia.app.voice

import android.util.Base64
import com.garretia.app.utils.LogManager
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 调用腾讯ASR识别语音
 */
suspend fun VoiceCallActivity.recognizeWithTencent(pcmData: ByteArray): String? {
    try {
        // NO_WRAP keeps the Base64 output on one line, with no inserted newlines.
        val base64Audio = Base64.encodeToString(pcmData, Base64.NO_WRAP)
        val requestBody = JsonObject().apply {
            addProperty("audio", base64Audio)
            addProperty("format", "pcm")
            addProperty("rate", 16000)
        }
        val request = Request.Builder()
            .url("https://api.example/tencent-asr.php")
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()

        LogManager.d("VoiceCall", "腾讯ASR请求", mapOf("audioBytes" to pcmData.size))
        // execute() runs the request synchronously on the calling thread.
        val response = okHttp.newCall(request).execute()
        if (!response.isSuccessful) {
            LogManager.e("VoiceCall", "腾讯ASR HTTP错误", mapOf("code" to response.code))
            response.close()
            return null
        }
        // string() reads the whole body and closes it, so this path needs no separate close.
        val bodyStr = response.body?.string()
        if (bodyStr == null) {
            LogManager.e("VoiceCall", "腾讯ASR响应为空")
            return null
        }

        // 用 Gson 解析
        val json = gson.fromJson(bodyStr, JsonObject::class.java)
        if (json == null) {
            LogManager.e("VoiceCall", "腾讯ASR JSON解析失败", bodyStr.take(300))
            return null
        }

        // A missing code field becomes -1, so it takes the error branch instead of being treated
        // as success.
        val code = json["code"]?.asInt ?: -1
        if (code == 0) {
            val text = json["text"]?.asString
            // Blank text falls through to the final return null; for example, text " " is logged
            // and then discarded.
            if (!text.isNullOrBlank()) {
                LogManager.d("VoiceCall", "腾讯ASR成功", mapOf("text" to text))
                return text
            } else {
                LogManager.w("VoiceCall", "腾讯ASR文本为空", bodyStr.take(300))
            }
        } else {
            val msg = json["msg"]?.asString
            LogManager.e("VoiceCall", "腾讯ASR返回错误", mapOf("code" to code, "msg" to (msg ?: "")))
        }
    } catch (e: Exception) {
        LogManager.e("VoiceCall", "腾讯ASR异常", e.message ?: "")
    }
    return null
}
