/*
 * Reports a response-handling exception as an error chat message showing its text.
 */
package com.garretia.app

internal fun MainActivity.addStreamErrorMessage(e: Exception) {
    addEmptyMessageWithError("处理响应错误: ${e.message}")
}
