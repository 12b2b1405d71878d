package com.garretia.app.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * 远程聊天记录接口
 */
interface ChatHistoryService {
    @GET("api.php?action=chat_history")
    suspend fun getChatHistory(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Response<ChatHistoryResponse>
}
