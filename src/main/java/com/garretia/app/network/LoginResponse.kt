/*
 * Login result carrying user identity and token; error defaults to null when absent.
 */
package com.garretia.app.network

data class LoginResponse(
    val success: Boolean,
    val user_id: Long,
    val username: String,
    val phone: String,
    val token: String,
    val message: String,
    val error: String? = null
)
