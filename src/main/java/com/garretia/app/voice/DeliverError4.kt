/*
 * Calls the callback with a null first argument and the error text in second position.
 */
package com.garretia.app.voice

internal fun deliverError4(callback: (String?, String?) -> Unit, error: String) {
    callback(null, error)
}
