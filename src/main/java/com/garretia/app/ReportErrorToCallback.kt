/*
 * Sends the error as the callback's second argument, with null first.
 */
package com.garretia.app

class ReportErrorToCallback(
    private val callback: (String?, String?) -> Unit,
    private val error: String
) {
    fun run() { callback(null, error) }
}
