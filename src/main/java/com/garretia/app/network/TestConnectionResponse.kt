/*
 * Reports a connection test's success flag and message, with an optional error.
 */
package com.garretia.app.network

data class TestConnectionResponse(
    val success: Boolean,
    val message: String,
    val error: String? = null
)
