/*
 * Uploads image bytes to a remote upscaling service as a multipart form, reads its JSON reply,
 * then downloads the processed image from the URL in that reply. The single suspend function runs
 * both blocking calls on the IO dispatcher. It reports every outcome, thrown exceptions included,
 * as an UpscaleResult rather than throwing.
 */
package com.garretia.app.utils

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ImageUpscalerClient {

    private const val API_URL = "https://upscale.example/ai-super-resolution.php"

    data class UpscaleResult(
        val success: Boolean,
        val imageBytes: ByteArray? = null,
        val size: String? = null,
        val url: String? = null,
        val error: String? = null
    )

    suspend fun upscale(
        imageBytes: ByteArray,
        mode: String = "enhance",
        magnify: Int = 2
    ): UpscaleResult = withContext(Dispatchers.IO) {
        try {
            // A new client is built on each call, and the 120-second read timeout covers the wait
            // while the server processes the image.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            val bodyBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", mode)

            // Only "super-res" sends magnify; any other mode, including the default "enhance",
            // ignores magnify and sends fixed denoise and sharpen levels of 3.
            if (mode == "super-res") {
                bodyBuilder.addFormDataPart("magnify", magnify.toString())
            } else {
                bodyBuilder.addFormDataPart("denoise", "3")
                bodyBuilder.addFormDataPart("sharpen", "3")
            }

            // The part is always labelled as a JPEG, whatever format the bytes really are.
            bodyBuilder.addFormDataPart(
                "file", "image.jpg",
                imageBytes.toRequestBody("image/jpeg".toMediaType())
            )

            val request = Request.Builder()
                .url(API_URL)
                .post(bodyBuilder.build())
                .build()

            val response = client.newCall(request).execute()

            val respBody = response.body?.string()
            // On failure the response body is discarded and only the HTTP status code is reported.
            if (!response.isSuccessful || respBody == null) {
                return@withContext UpscaleResult(false, error = "服务器返回 ${response.code}")
            }

            val json = JSONObject(respBody)
            // A reply that lacks the success flag counts as a failure.
            if (!json.optBoolean("success", false)) {
                return@withContext UpscaleResult(false, error = json.optString("message", "处理失败"))
            }

            val resultUrl = json.optString("url", "")
            val sizeStr = json.optString("size", "")

            if (resultUrl.isEmpty()) {
                return@withContext UpscaleResult(false, error = "返回结果缺少图片URL")
            }

            // 下载处理后的图片
            val imgRequest = Request.Builder().url(resultUrl).build()
            val imgResponse = client.newCall(imgRequest).execute()
            val resultBytes = imgResponse.body?.bytes()

            // An empty download counts as a failure, the same as a missing body.
            if (!imgResponse.isSuccessful || resultBytes == null || resultBytes.isEmpty()) {
                return@withContext UpscaleResult(false, error = "下载处理结果失败")
            }

            UpscaleResult(true, resultBytes, sizeStr, resultUrl)
        } catch (e: Exception) {
            // This also catches malformed JSON, which JSONObject reports by throwing.
            UpscaleResult(false, error = e.message ?: "网络错误")
        }
    }
}
