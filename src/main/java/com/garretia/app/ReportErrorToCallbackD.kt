/*
 * Calls the callback with null first and the error string second.
 */
package com.garretia.app

class ReportErrorToCallbackD(
    private val callback: (String?, String?) -> Unit,
    private val error: String
) {
    fun run() { callback(null, error) }
}
