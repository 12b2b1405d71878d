/*
 * Refreshes the main screen's empty-state view, then redraws all adapter rows.
 */
package com.garretia.app

class CreateNewSessionAction(private val activity: MainActivity) {
    fun run() {
        activity.updateEmptyState()
        activity.chatAdapter.notifyDataSetChanged()
    }
}
