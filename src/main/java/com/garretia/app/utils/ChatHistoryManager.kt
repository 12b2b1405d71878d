/*
 * Wraps a local chat-history DAO in coroutine methods that return Result, logging each caught
 * exception and returning it as Result.failure. Most methods find the user through the optional
 * userManager and fall back to user id 1 when it is unset or has no id. Remote access needs
 * initApiService to build the Retrofit service and setUserManager to supply a token.
 * getChatHistoryWithSync reads local history first. Only when that read fails or is empty does it
 * pull up to 50 remote records, store them in the local first session, and return them cut to the
 * limit.
 */
package com.garretia.app.utils

import android.content.Context
import android.util.Log
import com.garretia.app.db.ChatHistoryDao
import com.garretia.app.db.ChatHistoryDao.ChatMessage
import com.garretia.app.model.ChatSession
import com.garretia.app.network.ChatHistoryService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 聊天记录管理工具类
 * 优先使用本地数据库，同时支持后端同步
 */
class ChatHistoryManager(private val context: Context) {
    
    /**
     * Created eagerly from the context. Every local read and write in this class goes through this
     * one DAO.
     */
    private val chatHistoryDao = ChatHistoryDao(context)
    private val API_BASE_URL = "https://chat.example/"
    
    /**
     * Null until initApiService runs. With no service, the sync call gets a null response and
     * fails with a message whose code part is null.
     */
    private var chatHistoryService: ChatHistoryService? = null
    /**
     * Null until setUserManager is called. Until then, every method uses user id 1 and has no
     * token, so remote sync fails.
     */
    private var userManager: UserManager? = null
    
    companion object {
        private const val TAG = "ChatHistoryManager"
    }
    
    /**
     * 设置用户管理器
     */
    fun setUserManager(userManager: UserManager) {
        this.userManager = userManager
        Log.d(TAG, "用户管理器已设置")
    }
    
    /**
     * 初始化API服务
     */
    fun initApiService() {
        // The Gson converter turns service response bodies into objects with the success, history
        // and error fields that the sync code reads. Calling this again replaces the existing
        // service.
        val retrofit = Retrofit.Builder()
            .baseUrl(API_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        
        chatHistoryService = retrofit.create(ChatHistoryService::class.java)
        Log.d(TAG, "聊天记录API服务已初始化")
    }
    
    /**
     * 创建新会话
     */
    suspend fun createSession(title: String = "新对话"): Result<Long> {
        return try {
            // The elvis covers two cases: userManager is null, or it has no current id. Either way
            // the session is created for user 1.
            val userId = userManager?.currentUserId ?: 1L
            val sessionId = chatHistoryDao.createSession(userId, title)
            
            Log.d(TAG, "新会话已创建: sessionId=$sessionId, title=$title")
            Result.success(sessionId)
        } catch (e: Exception) {
            Log.e(TAG, "创建会话异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取会话列表
     */
    suspend fun getSessions(): Result<List<ChatSession>> {
        return try {
            val userId = userManager?.currentUserId ?: 1L
            val sessions = chatHistoryDao.getSessions(userId)
            Result.success(sessions)
        } catch (e: Exception) {
            Log.e(TAG, "获取会话列表异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 删除会话
     */
    suspend fun deleteSession(sessionId: Long): Result<Boolean> {
        return try {
            // Returns true whenever the DAO call does not throw, without checking whether a row
            // was removed.
            chatHistoryDao.deleteSession(sessionId)
            Log.d(TAG, "会话已删除: sessionId=$sessionId")
            Result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "删除会话异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取指定会话的消息
     */
    suspend fun getSessionMessages(sessionId: Long): Result<List<ChatMessage>> {
        return try {
            val messages = chatHistoryDao.getSessionMessages(sessionId)
            Result.success(messages)
        } catch (e: Exception) {
            Log.e(TAG, "获取会话消息异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 保存聊天记录到指定会话
     */
    suspend fun saveChat(sessionId: Long, message: String, response: String): Result<Long> {
        return try {
            val userId = userManager?.currentUserId ?: 1L
            val chatId = chatHistoryDao.saveChat(userId, sessionId, message, response)
            Log.d(TAG, "消息已保存: sessionId=$sessionId, chatId=$chatId")
            Result.success(chatId)
        } catch (e: Exception) {
            Log.e(TAG, "保存消息异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 保存用户消息到指定会话
     */
    suspend fun saveUserMessage(sessionId: Long, message: String): Result<Long> {
        return try {
            val userId = userManager?.currentUserId ?: 1L
            // Uses the same DAO call as saveChat, storing the message with an empty response.
            val chatId = chatHistoryDao.saveChat(userId, sessionId, message, "")
            Log.d(TAG, "用户消息已保存: sessionId=$sessionId, chatId=$chatId")
            Result.success(chatId)
        } catch (e: Exception) {
            Log.e(TAG, "保存用户消息异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取聊天记录（优先本地，无记录时从远程同步）
     */
    suspend fun getChatHistoryWithSync(limit: Int = 20): Result<List<ChatMessage>> {
        return try {
            // 先尝试获取本地聊天记录
            val localResult = getChatHistory(limit)
            
            // Local data is used only when the read succeeded and holds at least one message. A
            // failed local read is not returned; it falls through to remote sync.
            if (localResult.isSuccess && !localResult.getOrNull().isNullOrEmpty()) {
                Log.d(TAG, "使用本地聊天记录: count=${localResult.getOrNull()?.size}")
                return localResult
            }
            
            // 本地无记录时，尝试从远程服务器同步
            Log.d(TAG, "本地聊天记录为空，尝试从远程同步")
            val syncResult = syncChatHistoryFromRemote()
            
            if (syncResult.isSuccess) {
                val syncedMessages = syncResult.getOrNull() ?: emptyList()
                Log.d(TAG, "远程同步成功: count=${syncedMessages.size}")
                // The limit applies only to what is returned. For example, 50 synced records with
                // limit 20 return the first 20, but all 50 were already written locally.
                Result.success(syncedMessages.take(limit))
            } else {
                Log.w(TAG, "远程同步失败，返回空列表")
                // A failed sync still gives a success with an empty list, so callers get the same
                // result as when there is simply no history.
                Result.success(emptyList())
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取聊天历史异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 从远程服务器同步聊天记录
     */
    private suspend fun syncChatHistoryFromRemote(): Result<List<ChatMessage>> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. Any exception, including network errors from the service
        // call, becomes Result.failure.
        try {
            val authToken = userManager?.currentToken
            // A null, empty or whitespace-only token stops here, before any network call.
            if (authToken.isNullOrBlank()) {
                Log.w(TAG, "用户未登录，无法同步远程聊天记录")
                return@withContext Result.failure(Exception("用户未登录"))
            }
            
            // Always asks for 50 records from offset 0, passing the token unchanged. The result is
            // null if the service was never initialised.
            val response = chatHistoryService?.getChatHistory(authToken, 50, 0)
            
            if (response?.isSuccessful == true) {
                val body = response.body()
                // Requires both the success flag and a non-null history. Otherwise the server's
                // error text is used, or a default message if it has none.
                if (body?.success == true && body.history != null) {
                    Log.d(TAG, "远程聊天记录获取成功: count=${body.history.size}")
                    
                    // 保存远程聊天记录到本地数据库
                    val userId = userManager?.currentUserId ?: 1L
                    val localMessages = mutableListOf<ChatMessage>()
                    
                    for (remoteItem in body.history) {
                        // 为每条记录创建或获取会话
                        val sessions = chatHistoryDao.getSessions(userId)
                        val sessionId = if (sessions.isEmpty()) {
                            chatHistoryDao.createSession(userId)
                        } else {
                            sessions.first().id
                        }
                        
                        val chatId = chatHistoryDao.saveChat(
                            userId, sessionId, 
                            remoteItem.message, 
                            remoteItem.response
                        )
                        
                        // Each returned message carries the new local chat id but takes its
                        // timestamp from the remote created_at value.
                        localMessages.add(
                            ChatMessage(
                                id = chatId,
                                userId = userId,
                                sessionId = sessionId,
                                message = remoteItem.message,
                                response = remoteItem.response,
                                timestamp = remoteItem.created_at
                            )
                        )
                    }
                    
                    Log.d(TAG, "聊天记录同步完成: 同步了${localMessages.size}条记录")
                    Result.success(localMessages)
                } else {
                    val error = body?.error ?: "获取聊天记录失败"
                    Result.failure(Exception(error))
                }
            } else {
                // Covers a non-successful HTTP response and a null response. In the null case,
                // code() gives null in the message.
                Result.failure(Exception("网络请求失败: ${response?.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "同步聊天记录异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 保存聊天记录到第一个会话
     */
    suspend fun saveChat(message: String, response: String): Result<Long> {
        // This overload needs no session id. It uses the user's first listed session, or creates
        // one if none exists, the same rule the sync loop uses.
        return try {
            val userId = userManager?.currentUserId ?: 1L
            
            // 获取或创建默认会话
            val sessions = chatHistoryDao.getSessions(userId)
            val sessionId = if (sessions.isEmpty()) {
                chatHistoryDao.createSession(userId)
            } else {
                sessions.first().id
            }
            
            val chatId = chatHistoryDao.saveChat(userId, sessionId, message, response)
            Result.success(chatId)
        } catch (e: Exception) {
            Log.e(TAG, "保存消息异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取聊天历史
     */
    suspend fun getChatHistory(limit: Int = 20): Result<List<ChatMessage>> {
        return try {
            val userId = userManager?.currentUserId ?: 1L
            // The limit goes straight to the DAO. getChatHistoryWithSync uses this method for its
            // local-first check.
            val history = chatHistoryDao.getChatHistory(userId, limit)
            Result.success(history)
        } catch (e: Exception) {
            Log.e(TAG, "获取聊天历史异常: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 清空聊天历史
     */
    suspend fun clearChatHistory(): Result<Boolean> {
        return try {
            val userId = userManager?.currentUserId ?: 1L
            // Clears history for the resolved user, which is user 1 when no user manager or id is
            // available.
            chatHistoryDao.clearChatHistory(userId)
            Result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "清空聊天历史异常: ${e.message}", e)
            Result.failure(e)
        }
    }
}
