/*
 * Suspending wrapper that asks the activity to switch to the one session it holds.
 */
package com.garretia.app

import com.garretia.app.model.ChatSession

class SwitchSessionAction(
    private val activity: MainActivity,
    private val session: ChatSession
) {
    suspend fun run() { activity.switchToSession(session) }
}
