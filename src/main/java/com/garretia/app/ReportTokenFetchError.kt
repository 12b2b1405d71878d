/*
 * Records the error in the activity's debug messages under a fixed label, then passes it on.
 */
package com.garretia.app

class ReportTokenFetchError(
    private val activity: MainActivity,
    private val error: String,
    private val callback: (String?, String?) -> Unit
) {
    fun run() {
        activity.addErrorDebugMessage("获取Token异常", error)
        callback(null, error)
    }
}
