/*
 * Extension on the activity that stops recognition first, then sets the voice button's label text.
 */
package com.garretia.app.voice

internal fun VoiceRecognitionActivity.resetVoiceButton() {
    stopRecognition()
    voiceButton.text = "按住说话"
}
