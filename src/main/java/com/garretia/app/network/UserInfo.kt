/*
 * Holds a user's id, username, phone and an optional creation time.
 */
package com.garretia.app.network

data class UserInfo(
    val id: Long,
    val username: String,
    val phone: String,
    val created_at: String? = null
)
