package com.garretia.app.utils

import android.util.Base64
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 图片生成接口客户端 */
object ImageGenClient {

    private const val TAG = "ImageGenClient"
    private const val API_URL = "https://api.example/v1-images-generations.php"

    data class GenResult(
        val success: Boolean,
        val imageBytes: ByteArray? = null,
        val error: String? = null
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /** 生成图片（阻塞请求放在 IO 线程），size 为 "宽:高" 或 "宽x高" */
    suspend fun generate(prompt: String, model: String, size: String, n: Int): GenResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("model", model)
                .put("prompt", prompt)
                .put("size", size.replace(':', 'x'))
                .put("n", n)
                .put("response_format", "b64_json")
                .toString()
            val request = Request.Builder()
                .url(API_URL)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                val json = try { JSONObject(text) } catch (_: Exception) { null }
                if (!response.isSuccessful) {
                    val msg = json?.optJSONObject("error")?.optString("message")
                    return@withContext GenResult(false, error = if (msg.isNullOrEmpty()) "服务器返回 ${response.code}" else msg)
                }
                val b64 = json?.optJSONArray("data")?.optJSONObject(0)?.optString("b64_json")
                if (b64.isNullOrEmpty()) {
                    return@withContext GenResult(false, error = "返回结果缺少图片数据")
                }
                GenResult(true, Base64.decode(b64, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            Log.e(TAG, "生成请求异常", e)
            GenResult(false, error = e.message ?: "网络错误")
        }
    }
}
