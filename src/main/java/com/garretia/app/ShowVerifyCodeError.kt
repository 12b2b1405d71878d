/*
 * Shows a failed code request's error on the status label and re-enables the send button.
 */
package com.garretia.app

import android.widget.TextView

internal fun MainActivity.showVerifyCodeError(statusView: TextView, e: Exception, btn: TextView) {
    statusView.text = "网络错误: ${e.message}"
    statusView.setTextColor(0xFFE74C3C.toInt())
    btn.isEnabled = true
    btn.text = "发送验证码"
}
