/*
 * Reports a failure by calling the callback with a null first argument and the error text second.
 */
package com.garretia.app.voice

internal fun deliverError(callback: (String?, String?) -> Unit, error: String) {
    callback(null, error)
}
