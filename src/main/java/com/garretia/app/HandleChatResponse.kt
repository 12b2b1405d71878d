/*
 * Replaces the loading placeholder with the chat reply; failed HTTP statuses are logged and
 * surfaced as a debug entry plus an apology instead.
 */
package com.garretia.app

import android.util.Log
import com.garretia.app.model.Message
import com.garretia.app.network.ChatResponse
import retrofit2.Response

internal fun MainActivity.handleChatResponse(loadingMessage: Message, response: Response<ChatResponse>) {
    messages.remove(loadingMessage)
    chatAdapter.notifyDataSetChanged()

    if (response.isSuccessful) {
        val chatResponse = response.body()
        // A null body, an empty choices list or missing content all yield the fallback text.
        val aiReply = chatResponse?.choices?.firstOrNull()?.message?.content ?: "抱歉，我无法理解您的请求。"
        addMessage(aiReply, false)
    } else {
        val errorMessage = "Error response: " + response.code() + " - " + response.message()
        Log.e(TAG, errorMessage)
        addErrorDebugMessage("API调用失败", errorMessage)
        addMessage("抱歉，处理您的请求时出现了问题。", false)
    }
}
