package com.garretia.app.adapter

/**
 * 云盘中的一个文件或文件夹
 */
data class CloudFile(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long,
    val mtime: String
)
