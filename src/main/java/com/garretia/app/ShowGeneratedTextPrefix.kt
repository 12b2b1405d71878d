/*
 * Shows the streamed reply only up to character i of its trailing text.
 */
package com.garretia.app

internal fun MainActivity.showGeneratedTextPrefix(text: String, i: Int) {
    // Content length 10, text length 4, i=1: shows 8 characters.
    val displayLen = completeStreamContent.length - text.length + i + 1
    val displayText = completeStreamContent.substring(0, displayLen)
    updateStreamMessageWithDelay(displayText)
}
