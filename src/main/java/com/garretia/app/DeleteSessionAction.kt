/*
 * Suspending wrapper that asks the activity to delete the one session it holds.
 */
package com.garretia.app

import com.garretia.app.model.ChatSession

class DeleteSessionAction(
    private val activity: MainActivity,
    private val session: ChatSession
) {
    suspend fun run() { activity.deleteSession(session) }
}
