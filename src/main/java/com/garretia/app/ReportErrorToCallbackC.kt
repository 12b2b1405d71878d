/*
 * Reports the error through the callback, with null as the first argument.
 */
package com.garretia.app

class ReportErrorToCallbackC(
    private val callback: (String?, String?) -> Unit,
    private val error: String
) {
    fun run() { callback(null, error) }
}
