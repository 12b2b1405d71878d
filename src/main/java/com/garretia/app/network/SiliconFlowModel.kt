/*
 * Holds one model entry's id, object kind, creation time and owner.
 */
package com.garretia.app.network

data class SiliconFlowModel(
    val id: String,
    val `object`: String,
    val created: Long,
    val owned_by: String
)
