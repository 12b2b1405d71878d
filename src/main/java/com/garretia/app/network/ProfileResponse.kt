/*
 * Profile result wrapping a UserInfo, with an optional error that defaults to null.
 */
package com.garretia.app.network

data class ProfileResponse(
    val success: Boolean,
    val user: UserInfo,
    val error: String? = null
)
