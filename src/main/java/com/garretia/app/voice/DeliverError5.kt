/*
 * Reports an error by calling the callback with its first argument null.
 */
package com.garretia.app.voice

internal fun deliverError5(callback: (String?, String?) -> Unit, error: String) {
    callback(null, error)
}
