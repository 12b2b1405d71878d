/*
 * Settings result as a string-to-string map; error defaults to null.
 */
package com.garretia.app.network

data class SettingsResponse(
    val success: Boolean,
    val settings: Map<String, String>,
    val error: String? = null
)
