/*
 * Restores the voice button directly, adding no other step.
 */
package com.garretia.app

internal fun MainActivity.restoreVoiceButtonPath3() {
    restoreVoiceButton()
}
