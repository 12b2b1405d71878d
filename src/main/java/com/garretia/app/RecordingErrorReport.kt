/*
 * Passes the exception message, or a fallback, to addErrorDebugMessage and shows a short toast.
 */
package com.garretia.app

import android.widget.Toast

/** 记录录音异常（调试消息 + Toast）。 */
fun MainActivity.reportRecordingError(e: Exception) {
    addErrorDebugMessage("录音异常", e.message ?: "未知录音错误")
    Toast.makeText(this, "录音失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
