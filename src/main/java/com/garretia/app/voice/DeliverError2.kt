/*
 * Passes the error to the callback, leaving its first argument null to mark failure.
 */
package com.garretia.app.voice

internal fun deliverError2(callback: (String?, String?) -> Unit, error: String) {
    callback(null, error)
}
