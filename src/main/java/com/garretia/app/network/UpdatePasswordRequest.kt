/*
 * Carries the old and new password for a password change request.
 */
package com.garretia.app.network

data class UpdatePasswordRequest(
    val old_password: String,
    val new_password: String
)
