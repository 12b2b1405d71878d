/*
 * Declares the user-system endpoints as Retrofit suspend functions. Every endpoint targets the
 * same api.php script, and the action query parameter selects the operation. Login, register and
 * testConnection send no token. Every other call passes the caller's token in the Authorization
 * header. Each call returns a Retrofit Response, so a non-2xx status comes back as a value to
 * check, while network failures are still thrown.
 */
package com.garretia.app.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 用户系统API服务接口，所有请求都通过单一入口api.php
 */
interface ApiService {
    @POST("api.php?action=login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>
    
    @POST("api.php?action=register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>
    
    /**
     * The token travels only in the header; this request has no body.
     */
    @POST("api.php?action=verify_token")
    suspend fun verifyToken(@Header("Authorization") token: String): Response<VerifyTokenResponse>
    
    @POST("api.php?action=update_password")
    suspend fun updatePassword(
        @Header("Authorization") token: String,
        @Body request: UpdatePasswordRequest
    ): Response<BaseResponse>
    
    @POST("api.php?action=chat_save")
    suspend fun saveChat(
        @Header("Authorization") token: String,
        @Body request: SaveChatRequest
    ): Response<SaveChatResponse>
    
    /**
     * Paging example: limit 20 with offset 40 asks for items forty-one to sixty.
     */
    @GET("api.php?action=chat_history")
    suspend fun getChatHistory(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 20,  // 默认20条
        @Query("offset") offset: Int = 0   // 默认从第0条开始
    ): Response<ChatHistoryResponse>
    
    @POST("api.php?action=clear_history")
    suspend fun clearHistory(
        @Header("Authorization") token: String
    ): Response<BaseResponse>
    
    @GET("api.php?action=profile")
    suspend fun getProfile(
        @Header("Authorization") token: String
    ): Response<ProfileResponse>
    
    @GET("api.php?action=settings")
    suspend fun getSettings(
        @Header("Authorization") token: String
    ): Response<SettingsResponse>
    
    /**
     * This shares the settings action with getSettings, and only the HTTP method tells them apart.
     * The body is a flat map of string keys to string values.
     */
    @POST("api.php?action=settings")
    suspend fun updateSettings(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>
    ): Response<BaseResponse>
    
    @GET("api.php?action=test_connection")
    suspend fun testConnection(): Response<TestConnectionResponse>
}
