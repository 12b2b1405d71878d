/*
 * Reports a stream whose response body was null as an error.
 */
package com.garretia.app

internal fun MainActivity.handleStreamEmptyBody() {
    // 响应体为空，添加空消息并显示错误信息
    addEmptyMessageWithError("响应体为空")
}
