/*
 * Shows the outcome of a code request. On success it starts the countdown on the button; otherwise
 * it shows the server's message and re-enables the button.
 */
package com.garretia.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal fun MainActivity.showVerifyCodeResult(json: com.google.gson.JsonObject, statusView: TextView, btn: TextView, codeTimer: Ref.IntRef) {
    // A missing success field counts as a failure.
    val ok = json.get("success")?.asBoolean ?: false
    if (ok) {
        statusView.text = "验证码已发送到邮箱"
        statusView.setTextColor(0xFF27AE60.toInt())
        startCodeCountdown(codeTimer, btn)
    } else {
        statusView.text = json.get("message")?.asString ?: "发送失败"
        statusView.setTextColor(0xFFE74C3C.toInt())
        btn.isEnabled = true
        btn.text = "发送验证码"
    }
}
