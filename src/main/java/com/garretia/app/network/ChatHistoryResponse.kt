/*
 * A history reply whose history and count fields may be null.
 */
package com.garretia.app.network

data class ChatHistoryResponse(
    val success: Boolean,
    val history: List<ChatHistoryItem>? = null,
    val count: Int? = null,
    val error: String? = null
)
