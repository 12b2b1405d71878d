package com.garretia.app

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps the send button disabled for 60 seconds after a code was sent. codeTimer holds the
 * seconds left, 0 when a new code may be requested.
 */
fun MainActivity.startCodeCountdown(codeTimer: Ref.IntRef, btn: TextView) {
    codeTimer.element = 60
    btn.isEnabled = false
    lifecycleScope.launch {
        while (codeTimer.element > 0) {
            btn.text = "${codeTimer.element}秒后重发"
            delay(1000)
            codeTimer.element--
        }
        btn.isEnabled = true
        btn.text = "发送验证码"
    }
}
