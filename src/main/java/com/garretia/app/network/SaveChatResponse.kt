/*
 * Chat-save result carrying chat_id and a message; error defaults to null.
 */
package com.garretia.app.network

data class SaveChatResponse(
    val success: Boolean,
    val chat_id: Long,
    val message: String,
    val error: String? = null
)
