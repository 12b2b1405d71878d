/*
 * Delivers a failure to the callback as a null first argument plus an error string.
 */
package com.garretia.app.voice

internal fun deliverError6(callback: (String?, String?) -> Unit, error: String) {
    callback(null, error)
}
