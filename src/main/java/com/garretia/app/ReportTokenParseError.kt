/*
 * Records the error in the activity's debug messages under its own label, then passes it on.
 */
package com.garretia.app

class ReportTokenParseError(
    private val activity: MainActivity,
    private val error: String,
    private val callback: (String?, String?) -> Unit
) {
    fun run() {
        activity.addErrorDebugMessage("Token解析异常", error)
        callback(null, error)
    }
}
