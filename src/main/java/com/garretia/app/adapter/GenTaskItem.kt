/*
 * Row value for GenTaskAdapter; its generated equals is DiffCallback's content check.
 */
package com.garretia.app.adapter

import com.garretia.app.utils.ImageGenManager

data class GenTaskItem(
    val id: Long,
    val prompt: String,
    val status: ImageGenManager.Status,
    val error: String?,
    val cloudPath: String?,
    val startTime: Long,
    val endTime: Long
)
