/*
 * Posts chat requests to v1-proxy.php, returning either a parsed ChatResponse or a raw body for
 * streaming.
 */
package com.garretia.app.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Streaming

interface ChatApiService {
    
    @POST("v1-proxy.php")
    suspend fun getChatCompletion(
        @Body request: ChatRequest
    ): Response<ChatResponse>
    
    /**
     * Streaming stops Retrofit from buffering the body, so the caller reads and closes it.
     */
    @Streaming
    @POST("v1-proxy.php")
    suspend fun getChatCompletionStream(
        @Body request: ChatRequestStream
    ): Response<ResponseBody>
}
