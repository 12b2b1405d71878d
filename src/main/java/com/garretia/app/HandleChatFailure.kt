/*
 * On a failed chat call, removes the loading placeholder, then records a debug error, a reply-side
 * notice and a long toast.
 */
package com.garretia.app

import android.widget.Toast
import com.garretia.app.model.Message

internal fun MainActivity.handleChatFailure(loadingMessage: Message, e: Exception) {
    messages.remove(loadingMessage)
    chatAdapter.notifyDataSetChanged()
    addErrorDebugMessage("API调用异常", e.message ?: "未知异常")
    addMessage("网络连接错误，请稍后再试。", false)
    Toast.makeText(this, "网络请求错误: " + e.message, Toast.LENGTH_LONG).show()
}
