/*
 * Sets the streaming bubble to the text speech has reached, then refreshes that row and scrolls to
 * it.
 */
package com.garretia.app

internal fun MainActivity.updateTtsDisplay(displayText: String) {
    currentStreamMessage?.let { message ->
        message.content = displayText
        val position = messages.indexOf(message)
        if (position != -1) {
            chatAdapter.notifyItemChanged(position)
            chatRecyclerView.post {
                chatRecyclerView.scrollToPosition(position)
            }
        }
    }
}
