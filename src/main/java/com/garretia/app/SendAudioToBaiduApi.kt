/*
 * Posts recorded audio as base64 inside a JSON request to Baidu's speech recognition endpoint,
 * then acts on the reply. A recognised first result goes to restoreAndSendRecognizedText; empty
 * results, a non-zero err_no or a missing body only restore the voice button; HTTP errors and
 * exceptions use their own helpers. Every UI helper runs inside withContext(Dispatchers.Main).
 */
package com.garretia.app

import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * execute blocks the calling thread, so this must run on a dispatcher that may block, not Main;
 * the try also catches JSON parse and type errors from the reply.
 */
internal suspend fun MainActivity.sendAudioToBaiduApi(audioData: ByteArray, token: String) {
    try {
        // 将音频数据转换为Base64
        val base64Audio = Base64.encodeToString(audioData, Base64.NO_WRAP)
        
        // 构建请求体
        val requestBodyJson = JsonObject().apply {
            // format, rate and channel declare raw PCM at 16000 Hz with one channel, so audioData
            // must really be in that layout.
            addProperty("format", "pcm")
            addProperty("rate", 16000)
            addProperty("channel", 1)
            addProperty("cuid", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
            addProperty("token", token)
            addProperty("speech", base64Audio)
            // len is the raw byte count, not the length of the base64 string, which is about a
            // third longer.
            addProperty("len", audioData.size)
            addProperty("dev_pid", 1537)
        }
        
        val requestBody = requestBodyJson.toString().toRequestBody("application/json".toMediaType())
        
        // 发送请求
        val request = Request.Builder()
            .url("https://vop.baidu.com/server_api")
            .post(requestBody)
            .build()
        
        // A new client is built for each call; exceeding the 15 s connect or 30 s read timeout
        // throws into the catch below.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        
        Log.d(TAG, "发送音频数据到百度API: 数据大小=${audioData.size}字节")
        
        // use closes the response on every path, including the withContext switches inside.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                Log.d(TAG, "百度API响应: $responseBody")
                
                // 解析响应
                responseBody?.let { body ->
                    val jsonResponse = gson.fromJson(body, JsonObject::class.java)
                    
                    // Only err_no equal to 0 counts as success; a missing err_no falls to the
                    // failure branch.
                    if (jsonResponse.has("err_no") && jsonResponse.get("err_no").asInt == 0) {
                        // 识别成功
                        if (jsonResponse.has("result") && !jsonResponse.get("result").isJsonNull) {
                            // getAsJsonArray throws if result is not an array; the catch below
                            // reports that.
                            val results = jsonResponse.getAsJsonArray("result")
                            if (results.size() > 0) {
                                val recognizedText = results[0].asString
                                Log.d(TAG, "识别结果: $recognizedText")
                                
                                // 回到主线程
                                withContext(Dispatchers.Main) {
                                    restoreAndSendRecognizedText(recognizedText)
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    restoreVoiceButton()
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                restoreVoiceButton()
                            }
                        }
                    } else {
                        // 识别失败
                        if (jsonResponse.has("err_no")) jsonResponse.get("err_no").asInt
                        if (jsonResponse.has("err_msg")) jsonResponse.get("err_msg").asString
                        
                        withContext(Dispatchers.Main) {
                            restoreVoiceButton()
                        }
                    }
                } ?: run {
                    // A null body after a 2xx status restores the button without showing any
                    // message.
                    withContext(Dispatchers.Main) {
                        restoreVoiceButton()
                    }
                }
            } else {
                // Unlike recognition errors, non-2xx statuses are shown to the user along with the
                // button restore.
                val errorMsg = "服务器错误: ${response.code} ${response.message}"
                Log.e(TAG, errorMsg)
                withContext(Dispatchers.Main) {
                    addServerErrorAndRestoreVoiceButton(errorMsg)
                }
            }
        }
    } catch (e: Exception) {
        // A null e.message appears as the literal text null.
        val errorMsg = "识别异常: ${e.message}"
        Log.e(TAG, errorMsg, e)
        
        withContext(Dispatchers.Main) {
            addExceptionAndRestoreVoiceButton(errorMsg)
        }
    }
}
