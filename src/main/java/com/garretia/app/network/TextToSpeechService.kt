/*
 * Posts a speech request and returns the raw audio body.
 */
package com.garretia.app.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Streaming

interface TextToSpeechService {
    @POST("v1-audio-speech.php")
    @Streaming
    suspend fun synthesizeSpeech(@Body request: TextToSpeechRequest): Response<ResponseBody>
}
