/*
 * Declares a suspending GET of the model list that returns the whole Retrofit Response.
 */
package com.garretia.app.network

import retrofit2.Response
import retrofit2.http.GET

interface SiliconFlowService {
    @GET("v1-models.php")
    suspend fun getModels(): Response<SiliconFlowModelsResponse>
}
