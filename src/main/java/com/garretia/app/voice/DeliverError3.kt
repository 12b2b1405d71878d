/*
 * Signals failure by calling the callback with null first and the error message second.
 */
package com.garretia.app.voice

internal fun deliverError3(callback: (String?, String?) -> Unit, error: String) {
    callback(null, error)
}
