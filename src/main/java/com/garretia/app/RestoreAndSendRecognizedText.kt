/*
 * Restores the voice button first, then sends the recognized text only when it is non-empty.
 */
package com.garretia.app

/**
 * 恢复按钮 + 发送识别文本
 */
internal fun MainActivity.restoreAndSendRecognizedText(recognizedText: String) {
    restoreVoiceButton()
    if (recognizedText.isNotEmpty()) {
        sendVoiceMessageToAI(recognizedText)
    }
}
