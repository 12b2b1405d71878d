/*
 * Holds the username and password a caller submits to log in.
 */
package com.garretia.app.network

data class LoginRequest(
    val username: String,
    val password: String,
    val phone: String? = null  // 电话可选
)
