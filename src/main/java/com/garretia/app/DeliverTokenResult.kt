/*
 * Hands a fetched token to the callback, with null as the error.
 */
package com.garretia.app

class DeliverTokenResult(
    private val callback: (String?, String?) -> Unit,
    private val token: String
) {
    fun run() { callback(token, null) }
}
