/*
 * Shows the exception's message in a toast and re-enables the register button with its label
 * restored.
 */
package com.garretia.app

import android.widget.Button
import android.widget.Toast

// 处理注册请求的网络与异常错误，恢复按钮状态并提示用户。
fun MainActivity.handleRegisterError(e: Exception, button: Button) {
    Toast.makeText(this, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
    button.isEnabled = true
    button.text = "注册"
}
