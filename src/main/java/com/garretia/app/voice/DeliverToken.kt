/*
 * Reports success by calling the callback with the token first and a null error.
 */
package com.garretia.app.voice

internal fun deliverToken(callback: (String?, String?) -> Unit, token: String) {
    callback(token, null)
}
