/*
 * One chat entry: a role, with content that defaults to null.
 */
package com.garretia.app.network

data class Message(
    val role: String,
    val content: String? = null
)
