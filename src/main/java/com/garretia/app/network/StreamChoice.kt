/*
 * Holds one streamed choice; every field has a default, so any may be absent.
 */
package com.garretia.app.network

data class StreamChoice(
    val delta: DeltaMessage? = null,
    val finish_reason: String? = null,
    val index: Int = 0,
    val message: Message? = null
)
