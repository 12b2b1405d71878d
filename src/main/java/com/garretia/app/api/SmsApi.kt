/*
 * Declares a Retrofit GET to the sms endpoint with four query parameters, returning the body as a
 * String.
 */
package com.garretia.app.api

import retrofit2.http.GET
import retrofit2.http.Query

interface SmsApi {

    @GET("sms")
    suspend fun sendSms(
        @Query("u") username: String,
        @Query("p") password: String,
        @Query("m") phone: String,
        @Query("c") content: String
    ): String
}
