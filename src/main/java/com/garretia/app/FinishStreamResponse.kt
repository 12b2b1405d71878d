/*
 * Finishes a streamed assistant reply. A non-empty reply joins the chat history and is saved to
 * the local session and, when the user is logged in, to the server. Each save runs in its own
 * coroutine and only logs its failures. With sound on, leftover text is flushed to speech; with
 * sound off, the bubble shows the full reply. An empty reply swaps the placeholder for a notice.
 */
package com.garretia.app

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.garretia.app.network.Message
import com.garretia.app.network.SaveChatRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainActivity.finishStreamResponse(userInput: String) {
    if (completeStreamContent.isNotEmpty()) {
        chatHistory.add(Message("assistant", completeStreamContent))
        saveCurrentConversation()
        
        // 保存消息到本地会话
        lifecycleScope.launch {
            try {
                // Local saving is skipped unless a positive session id is set.
                if (currentSessionId > 0) {
                    chatHistoryManager.saveChat(
                        currentSessionId,
                        userInput,
                        completeStreamContent
                    )
                    loadSessions()
                    Log.d(TAG, "消息已保存到本地会话: sessionId=$currentSessionId")
                }
            } catch (e: Exception) {
                Log.e(TAG, "保存消息到本地异常", e)
            }
        }
        
        // 保存聊天到远程服务器（如果已登录）
        if (userManager.isLoggedIn()) {
            lifecycleScope.launch {
                try {
                    // A missing token ends this coroutine quietly, even though the login check
                    // passed.
                    val token = userManager.currentToken ?: return@launch
                    val saveResponse = apiService.saveChat(token,
                        SaveChatRequest(userInput, completeStreamContent))
                    
                    if (saveResponse.isSuccessful) {
                        val saveResult = saveResponse.body()
                        if (saveResult?.success == true) {
                            Log.d(TAG, "聊天记录保存成功: chat_id=${saveResult.chat_id}")
                        } else {
                            Log.e(TAG, "聊天记录保存失败: ${saveResult?.error}")
                        }
                    } else {
                        Log.e(TAG, "聊天记录保存失败: ${saveResponse.code()}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "保存聊天记录异常", e)
                }
            }
        }
        
        // With sound on, only replies of two or more characters reach speech, so a one-character
        // reply matches neither branch.
        if (isSoundEnabled && completeStreamContent.length >= 2) {
            flushRemainingToTts()
            
            // A new queue worker starts only when no job is active and text is waiting, so a
            // running worker is not duplicated.
            if (ttsJob?.isActive != true) {
                if (ttsQueue.isNotEmpty()) {
                    ttsJob = CoroutineScope(Dispatchers.IO).launch {
                        processTtsQueue()
                    }
                }
            }
            Log.d(TAG, "流结束，已提交剩余文字到TTS队列，totalLen=${completeStreamContent.length}, committed=$streamCommitLength")
        } else if (!isSoundEnabled) {
            currentStreamMessage?.let { message ->
                message.content = completeStreamContent
                val position = messages.indexOf(message)
                if (position != -1) {
                    chatAdapter.notifyItemChanged(position)
                }
            }
        }
    } else {
        removeEmptyStreamMessage()
        addMessage("AI没有返回任何内容", false)
    }
}
