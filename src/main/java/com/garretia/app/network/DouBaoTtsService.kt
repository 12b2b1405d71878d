/*
 * One Retrofit POST call sends a DouBaoTtsRequest body; @Streaming returns the response body
 * unbuffered, for the caller to read.
 */
package com.garretia.app.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Streaming

/**
 * DouBao TTS API 接口定义
 */
interface DouBaoTtsService {
    @POST("v1-audio-speech.php")
    @Streaming
    suspend fun synthesizeSpeech(@Body request: DouBaoTtsRequest): Response<ResponseBody>
}
