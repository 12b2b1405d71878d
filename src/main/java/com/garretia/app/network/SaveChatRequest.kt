/*
 * Pairs one message with its response; both are required non-null strings.
 */
package com.garretia.app.network

data class SaveChatRequest(
    val message: String,
    val response: String
)
