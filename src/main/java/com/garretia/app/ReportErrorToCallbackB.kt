/*
 * Passes the error to the callback as its second argument, null first.
 */
package com.garretia.app

class ReportErrorToCallbackB(
    private val callback: (String?, String?) -> Unit,
    private val error: String
) {
    fun run() { callback(null, error) }
}
