/*
 * Logs errorMsg under a different fixed title from the exception variant, then restores the voice
 * button.
 */
package com.garretia.app

/**
 * addErrorDebugMessage + restoreVoiceButton
 */
internal fun MainActivity.addServerErrorAndRestoreVoiceButton(errorMsg: String) {
    addErrorDebugMessage("\u8bed\u97f3\u8bc6\u522b\u670d\u52a1\u5668\u9519\u8bef", errorMsg)
    restoreVoiceButton()
}
