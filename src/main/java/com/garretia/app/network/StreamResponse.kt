/*
 * Holds one stream chunk; every field is nullable and defaults to null.
 */
package com.garretia.app.network

data class StreamResponse(
    val choices: List<StreamChoice>? = null,
    val error: ErrorResponse? = null,
    val content: String? = null,
    val text: String? = null,
    val message: Message? = null
)
