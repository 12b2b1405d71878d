/*
 * Logs errorMsg as an error debug message under a fixed title, then restores the voice button.
 */
package com.garretia.app

/**
 * 异常处理 + addErrorDebugMessage + restoreVoiceButton
 */
internal fun MainActivity.addExceptionAndRestoreVoiceButton(errorMsg: String) {
    addErrorDebugMessage("\u8bed\u97f3\u8bc6\u522b\u5f02\u5e38", errorMsg)
    restoreVoiceButton()
}
