/*
 * Wraps a returned list of model entries along with an object kind.
 */
package com.garretia.app.network

data class SiliconFlowModelsResponse(
    val `object`: String,
    val data: List<SiliconFlowModel> // 模型列表，直接字段名为 "data"
)
