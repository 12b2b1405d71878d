/*
 * One saved exchange, pairing a user message with its response.
 */
package com.garretia.app.network

data class ChatHistoryItem(
    val id: Long,
    val user_id: Long,
    val message: String,
    val response: String,
    val created_at: String,
    val username: String? = null
)
