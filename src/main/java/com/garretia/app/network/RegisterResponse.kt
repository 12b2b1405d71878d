/*
 * Registration result with the new user_id and token; error defaults to null.
 */
package com.garretia.app.network

data class RegisterResponse(
    val success: Boolean,
    val user_id: Long,
    val token: String,
    val message: String,
    val error: String? = null
)
