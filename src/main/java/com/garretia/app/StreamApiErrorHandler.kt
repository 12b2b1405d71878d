/*
 * Reports a stream API exception as a debug entry, an error chat message and a toast.
 */
package com.garretia.app

import android.widget.Toast

// 提供网络错误与调试日志上报。
fun MainActivity.handleStreamApiError(e: Exception) {
    addErrorDebugMessage("流式API调用异常", e.message ?: "未知异常")
    addEmptyMessageWithError("网络错误: ${e.message}")
    Toast.makeText(this, "网络请求错误: ${e.message}", Toast.LENGTH_LONG).show()
}
