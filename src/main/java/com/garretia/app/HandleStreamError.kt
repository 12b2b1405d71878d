/*
 * Reports a failed stream as a debug entry and an empty reply carrying the status code and error
 * body.
 */
package com.garretia.app

import okhttp3.ResponseBody
import retrofit2.Response

internal fun MainActivity.handleStreamError(errorMessage: String, response: Response<ResponseBody>, errorBodyString: String) {
    // 添加错误调试信息
    addErrorDebugMessage("流式API调用失败", errorMessage)
    
    // 添加带有错误信息的空消息
    addEmptyMessageWithError("请求错误: ${response.code()} - $errorBodyString")
}
