/*
 * A generic reply with a success flag, a message and an optional error.
 */
package com.garretia.app.network

data class BaseResponse(
    val success: Boolean,
    val message: String,
    val error: String? = null
)
